// Stand-in for MPAndroidChart's PieChart (com.github.mikephil.charting.charts), written from the
// app's callers (PieChartManager, GraphFragment; layouts inflate it). The chart library is a
// renderer that no registry serves, so this is a plain View: it holds its data and legend for real
// and draws plain slices, clockwise from the top, around a hole; the look-only settings are kept
// but not drawn.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

public class PieChart extends View {

    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    private PieData data;
    private CharSequence centerText;
    private boolean touchEnabled = true;
    private float holeRadiusPercent = 50f;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the data and rebuilds the legend entries from it. */
    public void setData(PieData data) {
        this.data = data;
        legend.computeEntries(data);
        invalidate();
    }

    public PieData getData() {
        return data;
    }

    public Legend getLegend() {
        return legend;
    }

    /** Text written in the hole. */
    public void setCenterText(CharSequence text) {
        centerText = text;
        invalidate();
    }

    /** Radius of the hole, in percent of the pie radius (0 gives a full pie). */
    public void setHoleRadius(float percent) {
        holeRadiusPercent = Math.max(0f, Math.min(100f, percent));
        invalidate();
    }

    /** With touch disabled the chart leaves touches to its parents. */
    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    /**
     * These look setters keep nothing in this stub; in MPAndroidChart entry labels and percent
     * values change what is drawn.
     */
    public void setDrawEntryLabels(boolean enabled) {
    }

    public void setEntryLabelTextSize(float sizeDp) {
    }

    public void setUsePercentValues(boolean enabled) {
    }

    public void setDescription(Description description) {
    }

    public void setValueThreshold(float percent) {
    }

    public void setDrawGlare(boolean enabled) {
    }

    public void setGlareAlpha(int alpha) {
    }

    public void setGlareColor(int color) {
    }

    /** The plain chart does not animate: it draws the whole pie at once. */
    public void animateXY(int durationX, int durationY) {
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return touchEnabled && super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        PieDataSet dataSet = data != null ? data.getDataSet() : null;
        float sum = data != null ? data.getYValueSum() : 0f;
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        if (dataSet == null || sum <= 0f || radius <= 0f)
            return;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        float angle = 270f;
        for (int i = 0; i < dataSet.getEntries().size(); i++) {
            float sweep = dataSet.getEntries().get(i).getY() / sum * 360f;
            paint.setColor(dataSet.getColor(i));
            canvas.drawArc(oval, angle, sweep, true, paint);
            angle += sweep;
        }
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, radius * holeRadiusPercent / 100f, paint);
        if (centerText != null) {
            paint.setColor(Color.BLACK);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(radius / 8f);
            canvas.drawText(centerText.toString(), cx, cy, paint);
        }
    }
}
