package com.github.aldavik;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.DynamicLayout;
import android.text.Layout.Alignment;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;

/**
 * Lays out and draws a headline and a body text beside a highlighted target.
 */
class TextBlockLayout {

    /**
     * Layout inputs are read once here; later resource changes are not picked up.
     */
    private final float textPadding;
    private final float actionBarOffset;
    private final TargetBoundsProvider targetProvider;
    private final Context context;

    private boolean needsLayout;

    private DynamicLayout primaryLayout;
    private DynamicLayout secondaryLayout;

    private CharSequence primaryText;
    private CharSequence secondaryText;

    private final TextPaint primaryPaint;
    private final TextPaint secondaryPaint;

    private TextAppearanceSpan primarySpan;
    private TextAppearanceSpan secondarySpan;

    private Alignment primaryAlignment = Alignment.ALIGN_NORMAL;
    private Alignment secondaryAlignment = Alignment.ALIGN_NORMAL;

    /**
     * Holds x, y and width in pixels for the text block. getLayoutBounds returns this same array,
     * so callers see later updates.
     */
    private float[] layoutBounds = new float[3];
    /**
     * -1 means no preference. 0 to 3 select left, top, right or bottom, in the same order as the
     * area array in computeLayout.
     */
    private int preferredSide = -1;

    public TextBlockLayout(Resources res, TargetBoundsProvider targetProvider, Context context) {
        textPadding = res.getDimension(R.dimen.text_padding);
        actionBarOffset = res.getDimension(R.dimen.action_bar_offset);

        this.targetProvider = targetProvider;
        this.context = context;

        primaryPaint = new TextPaint();
        primaryPaint.setAntiAlias(true);
        secondaryPaint = new TextPaint();
        secondaryPaint.setAntiAlias(true);
    }

    /**
     * Computes layout positions for the current text.
     */
    public void computeLayout(int screenWidth, int screenHeight, Highlight focalHighlight, boolean onHorizontalScreen) {
        // A hidden highlight uses an empty rect at the origin. This makes the right and bottom
        // areas equal, and the strict comparison below then picks right.
        final Rect target = focalHighlight.isVisible() ? targetProvider.getBounds() : new Rect();

        // Compute our available area for all four sides.
        final int[] availableAreas = new int[] {
            target.left * screenHeight,                   // left of target
            target.top * screenWidth,                     // top of target
            (screenWidth - target.right) * screenHeight,  // right of target
            (screenHeight - target.bottom) * screenWidth  // bottom of target
        };

        // By default, find the biggest available area to place the text in.
        int side = 0;
        // Each area is the gap to the screen edge times the full perpendicular screen extent.
        // Strict ">" keeps the earlier index on ties. Example: on a 1080x1920 screen with the
        // target at 100..300 x 800..1000, the areas are left 192000, top 864000, right 1497600 and
        // bottom 993600, so right wins.
        for (int i = 1; i < availableAreas.length; i++) {
            if (availableAreas[i] > availableAreas[side]) {
                side = i;
            }
        }

        // If a preferred side is set, use that side instead.
        if (preferredSide != -1) {
            // The preferred side wins even when it has the smaller area. A value outside 0..3
            // matches no case below and leaves the previous bounds in place.
            side = preferredSide;
        }

        // Based on the side, compute layout parameters.
        // Each layout position has specific parameters regarding the offset and width.
        switch (side) {
            case 0: // left of target, align with top of parent, width to edge of target
                layoutBounds[0] = layoutBounds[1] = textPadding;
                // The width goes negative when target.left is less than twice the padding.
                layoutBounds[2] = target.left - textPadding * 2.0f;
                break;
            case 1: // top of target, align with left of parent, width fill parent
                layoutBounds[0] = textPadding;
                // Text above the target starts below the action bar.
                layoutBounds[1] = textPadding + actionBarOffset;
                layoutBounds[2] = screenWidth - textPadding * 2.0f;
                break;
            case 2: // right of target, align with top of parent, width to end of parent
                layoutBounds[0] = target.right + textPadding;
                layoutBounds[1] = textPadding;
                layoutBounds[2] = screenWidth - target.right - textPadding * 2.0f;
                break;
            case 3: // bottom of target, align with left of parent, width fill parent
                layoutBounds[0] = textPadding;
                layoutBounds[1] = target.bottom + textPadding;
                layoutBounds[2] = screenWidth - textPadding * 2.0f;
                break;
        }

        // Apply layout positioning that is dependent on screen orientation.
        if (onHorizontalScreen) {
            switch (side) {
                case 1:
                case 3:
                    // In landscape, text above or below the target is centred at half width.
                    // Example: screenWidth 1920 with padding 16 gives x = 16 + 480 and width 944.
                    // screenWidth / 4 is integer division.
                    layoutBounds[0] += screenWidth / 4;
                    layoutBounds[2] /= 2.0f;
                    break;
                case 0:
                case 2:
                    layoutBounds[1] += screenHeight / 4;
                    break;
            }
        } else if (side == 0 || side == 2) {
            // In portrait, text beside the target also clears the action bar. Landscape uses the
            // quarter-height shift instead.
            layoutBounds[1] += actionBarOffset;
        }
        // Makes the next draw rebuild both layouts with the new width.
        needsLayout = true;
    }

    public void draw(Canvas canvas) {
        if (hasText()) {
            float[] layoutBounds = getLayoutBounds();

            // Layout/draw the headline.
            if (!TextUtils.isEmpty(primaryText)) {
                canvas.save();

                if (needsLayout) {
                    // The width is truncated to whole pixels. Layouts are rebuilt only after
                    // computeLayout, so new text or paint shows only after it runs again.
                    primaryLayout = new DynamicLayout(primaryText, primaryPaint, (int) this.layoutBounds[2],
                            primaryAlignment, 1.0f, 1.0f, true);
                }
                if (primaryLayout != null) {
                    canvas.translate(layoutBounds[0], layoutBounds[1]);
                    primaryLayout.draw(canvas);
                    canvas.restore();
                }
            }

            // Layout/draw the body text below the headline.
            if (!TextUtils.isEmpty(secondaryText)) {
                canvas.save();

                if (needsLayout) {
                    secondaryLayout = new DynamicLayout(secondaryText, secondaryPaint, (int) this.layoutBounds[2],
                            secondaryAlignment, 1.2f, 1.0f, true);
                }
                // The body sits directly under the headline, or at the block top if no headline
                // layout was ever built.
                float space = primaryLayout != null ? primaryLayout.getHeight() : 0;
                if (secondaryLayout != null) {
                    canvas.translate(layoutBounds[0], layoutBounds[1] + space);
                    secondaryLayout.draw(canvas);
                    canvas.restore();
                }
            }
        }

        // Layouts are only rebuilt on the first draw after computeLayout.
        needsLayout = false;
    }

    public void setPrimaryAlignment(Alignment alignment) {
        primaryAlignment = alignment;
    }

    public void setSecondaryPaint(TextPaint secondaryPaint) {
        // Copies the settings into this object's own paint, so later changes to the argument have
        // no effect.
        this.secondaryPaint.set(secondaryPaint);
    }

    public void setSecondaryText(CharSequence text) {
        // Null text is ignored and the previous text is kept. The span covers the whole string.
        if (text != null) {
            SpannableString spannableString = new SpannableString(text);
            spannableString.setSpan(secondarySpan, 0, spannableString.length(), 0);
            this.secondaryText = spannableString;
        }
    }

    public float[] getLayoutBounds() {
        return layoutBounds;
    }

    public void setSecondaryTextAppearance(int id) {
        secondarySpan = new TextAppearanceSpan(context, id);
        // Re-wraps the current text so the new appearance applies. If there is no text yet, the
        // appearance applies on the next setSecondaryText.
        setSecondaryText(secondaryText);
    }

    public void setSecondaryAlignment(Alignment align) {
        secondaryAlignment = align;
    }

    public void setPrimaryPaint(TextPaint primaryPaint) {
        this.primaryPaint.set(primaryPaint);
    }

    public void setPrimaryText(CharSequence text) {
        if (text != null) {
            SpannableString spannableString = new SpannableString(text);
            spannableString.setSpan(primarySpan, 0, spannableString.length(), 0);
            this.primaryText = spannableString;
        }
    }

    public void setPrimaryTextAppearance(int id) {
        primarySpan = new TextAppearanceSpan(context, id);
        // Re-wraps the current text so the new appearance applies. If there is no text yet, the
        // appearance applies on the next setPrimaryText.
        setPrimaryText(primaryText);
    }

    public boolean hasText() {
        // True when either text is non-empty. draw does nothing otherwise.
        return !TextUtils.isEmpty(primaryText) || !TextUtils.isEmpty(secondaryText);
    }
}
