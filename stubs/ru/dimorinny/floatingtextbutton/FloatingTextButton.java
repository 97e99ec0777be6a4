// Stand-in for FloatingTextButton (ru.dimorinny.floatingtextbutton), written from the app's callers
// (MainActivity; activity_main inflates it). A plain view: a raised, pill-shaped button that shows
// its title as text. The title can be given in the layout with android:text. Besides setTitle, the
// app calls showAndRelayout() right after each title change, which refreshes the button for the
// new title (shows it and lays it out again, since a new title changes its width).
package ru.dimorinny.floatingtextbutton;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class FloatingTextButton extends FrameLayout {
    private final TextView titleView;

    public FloatingTextButton(Context context) {
        this(context, null);
    }

    public FloatingTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setSingleLine(true);
        titleView.setGravity(Gravity.CENTER);
        int horizontal = dp(20);
        int vertical = dp(12);
        titleView.setPadding(horizontal, vertical, horizontal, vertical);
        addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        CharSequence text = a.getText(0);
        a.recycle();
        if (text != null)
            titleView.setText(text);

        if (getBackground() == null) {
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(dp(28));
            background.setColor(themeAccentColor(context));
            setBackground(background);
        }
        setElevation(dp(6));
        setClickable(true);
        setFocusable(true);
    }

    /** Shows the given text as the button's title. */
    public void setTitle(String title) {
        titleView.setText(title);
    }

    /** Refreshes the button after a title change: makes it visible and lays it out again. */
    public void showAndRelayout() {
        setVisibility(VISIBLE);
        titleView.requestLayout();
        requestLayout();
        invalidate();
    }

    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }

    private static int themeAccentColor(Context context) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
            return value.data;
        return Color.DKGRAY;
    }
}
