// Stand-in for MPAndroidChart's PieChart (com.github.mikephil.charting.charts), written from the
// app's callers (PieChartManager, GraphFragment; layouts inflate it). A plain View that holds its
// data and legend and draws the pie itself: ring slices starting at the top and going clockwise,
// the values (and labels) written on them, an optional translucent "glare" ring on the inner edge,
// the centre text in the hole, and the legend under the pie.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;

import java.util.ArrayList;
import java.util.List;

public class PieChart extends View {
    private static final float CENTER_TEXT_SIZE_DP = 12f;
    private static final float GLARE_WIDTH_PERCENT = 5f;
    private static final float PADDING_DP = 4f;

    private final Legend legend = new Legend();
    private final Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glarePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF outerRect = new RectF();
    private final RectF innerRect = new RectF();

    private PieData data;
    private CharSequence centerText;
    private boolean drawEntryLabels = true;
    private float entryLabelTextSize = 10f;
    private boolean touchEnabled = true;
    private boolean usePercentValues = false;
    private Description description;
    private float holeRadiusPercent = 50f;
    private float valueThresholdPercent = 0f;
    private boolean drawGlare = false;
    private int glareAlpha = 100;
    private int glareColor = Color.WHITE;
    private float phaseX = 1f;
    private float phaseY = 1f;
    private ValueAnimator animatorX;
    private ValueAnimator animatorY;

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

    /** Text written in the hole; spans (sizes, colours) are kept. */
    public void setCenterText(CharSequence text) {
        centerText = text;
        invalidate();
    }

    /** Whether each slice's label is written under its value. */
    public void setDrawEntryLabels(boolean enabled) {
        drawEntryLabels = enabled;
        invalidate();
    }

    /** Size of the slice labels, in dp. */
    public void setEntryLabelTextSize(float sizeDp) {
        entryLabelTextSize = sizeDp;
        invalidate();
    }

    /** With touch disabled the chart ignores touches and leaves them to its parents. */
    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    /** Whether the slices show their share of the sum in percent rather than their raw values. */
    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
        invalidate();
    }

    /** The app only passes null (no description); the stand-in draws none in any case. */
    public void setDescription(Description description) {
        this.description = description;
    }

    /** Radius of the hole, in percent of the pie radius (0 gives a full pie). */
    public void setHoleRadius(float percent) {
        holeRadiusPercent = Math.max(0f, Math.min(100f, percent));
        invalidate();
    }

    /** Slices whose share of the sum is below this percentage get no value or label written. */
    public void setValueThreshold(float percent) {
        valueThresholdPercent = percent;
        invalidate();
    }

    /** Whether a translucent ring is drawn along the inner edge of the slices. */
    public void setDrawGlare(boolean enabled) {
        drawGlare = enabled;
        invalidate();
    }

    /** Alpha of the glare ring, 0 to 255. */
    public void setGlareAlpha(int alpha) {
        glareAlpha = Math.max(0, Math.min(255, alpha));
        invalidate();
    }

    public void setGlareColor(int color) {
        glareColor = color;
        invalidate();
    }

    /**
     * Grows the pie in: the slices sweep round from the top over durationX ms and the ring widens
     * outwards over durationY ms.
     */
    public void animateXY(int durationX, int durationY) {
        if (animatorX != null)
            animatorX.cancel();
        if (animatorY != null)
            animatorY.cancel();
        animatorX = startPhaseAnimator(durationX, true);
        animatorY = startPhaseAnimator(durationY, false);
    }

    private ValueAnimator startPhaseAnimator(int duration, final boolean isX) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(Math.max(0, duration));
        animator.addUpdateListener(a -> {
            float value = (Float) a.getAnimatedValue();
            if (isX)
                phaseX = value;
            else
                phaseY = value;
            invalidate();
        });
        if (isX)
            phaseX = 0f;
        else
            phaseY = 0f;
        animator.start();
        return animator;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled)
            return false;
        return super.onTouchEvent(event);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float pad = dp(PADDING_DP);
        float left = getPaddingLeft() + pad;
        float top = getPaddingTop() + pad;
        float right = getWidth() - getPaddingRight() - pad;
        float bottom = getHeight() - getPaddingBottom() - pad;
        if (right <= left || bottom <= top)
            return;

        List<LegendRow> rows = layoutLegend(right - left);
        float legendHeight = 0f;
        for (LegendRow row : rows)
            legendHeight += row.height + dp(2f);

        PieDataSet dataSet = data != null ? data.getDataSet() : null;
        float pieBottom = bottom - legendHeight;
        if (dataSet != null && pieBottom > top)
            drawPie(canvas, dataSet, left, top, right, pieBottom);

        drawLegend(canvas, rows, left, right, bottom - legendHeight);
    }

    private void drawPie(Canvas canvas, PieDataSet dataSet, float left, float top, float right, float bottom) {
        float cx = (left + right) / 2f;
        float cy = (top + bottom) / 2f;
        float radius = Math.min(right - left, bottom - top) / 2f - dp(dataSet.getSelectionShift());
        if (radius <= 0f)
            return;
        float innerRadius = radius * holeRadiusPercent / 100f;
        float outerRadius = innerRadius + (radius - innerRadius) * phaseY;
        outerRect.set(cx - outerRadius, cy - outerRadius, cx + outerRadius, cy + outerRadius);
        innerRect.set(cx - innerRadius, cy - innerRadius, cx + innerRadius, cy + innerRadius);

        List<PieEntry> entries = dataSet.getEntries();
        float sum = dataSet.getYValueSum();
        if (sum > 0f) {
            int visibleSlices = 0;
            for (PieEntry entry : entries)
                if (entry.getY() > 0f)
                    visibleSlices++;
            // The gap is the slice space measured along the outer edge, turned into degrees.
            float gapDegrees = visibleSlices > 1 ? (float) Math.toDegrees(dp(dataSet.getSliceSpace()) / radius) : 0f;

            slicePaint.setStyle(Paint.Style.FILL);
            float angle = 270f;
            for (int i = 0; i < entries.size(); i++) {
                float sweep = entries.get(i).getY() / sum * 360f * phaseX;
                float drawnSweep = sweep - gapDegrees;
                if (drawnSweep > 0f) {
                    float start = angle + gapDegrees / 2f;
                    slicePaint.setColor(dataSet.getColor(i));
                    path.reset();
                    if (drawnSweep >= 360f) {
                        path.addCircle(cx, cy, outerRadius, Path.Direction.CW);
                        if (innerRadius > 0f)
                            path.addCircle(cx, cy, innerRadius, Path.Direction.CCW);
                    } else {
                        path.arcTo(outerRect, start, drawnSweep, true);
                        if (innerRadius > 0f)
                            path.arcTo(innerRect, start + drawnSweep, -drawnSweep);
                        else
                            path.lineTo(cx, cy);
                        path.close();
                    }
                    canvas.drawPath(path, slicePaint);
                }
                angle += sweep;
            }

            if (drawGlare && innerRadius > 0f) {
                float glareWidth = radius * GLARE_WIDTH_PERCENT / 100f;
                glarePaint.setStyle(Paint.Style.STROKE);
                glarePaint.setStrokeWidth(glareWidth);
                glarePaint.setColor(glareColor);
                glarePaint.setAlpha(glareAlpha);
                canvas.drawCircle(cx, cy, innerRadius + glareWidth / 2f, glarePaint);
            }

            drawSliceTexts(canvas, dataSet, sum, cx, cy, (innerRadius + outerRadius) / 2f);
        }

        if (centerText != null && centerText.length() > 0 && innerRadius > 0f)
            drawCenterText(canvas, cx, cy, innerRadius);
    }

    private void drawSliceTexts(Canvas canvas, PieDataSet dataSet, float sum, float cx, float cy, float textRadius) {
        PercentFormatter formatter = data.getValueFormatter();
        if (formatter == null && usePercentValues)
            formatter = new PercentFormatter();
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(data.getValueTextColor());
        textPaint.setAlpha(Math.round(Color.alpha(data.getValueTextColor()) * phaseX));

        List<PieEntry> entries = dataSet.getEntries();
        float angle = 270f;
        for (PieEntry entry : entries) {
            float sweep = entry.getY() / sum * 360f;
            float percent = entry.getY() / sum * 100f;
            if (entry.getY() > 0f && percent >= valueThresholdPercent) {
                double middle = Math.toRadians(angle + sweep / 2f);
                float x = cx + (float) Math.cos(middle) * textRadius;
                float y = cy + (float) Math.sin(middle) * textRadius;
                float value = usePercentValues ? percent : entry.getY();
                String valueText = formatter != null ? formatter.getFormattedValue(value, null) : String.valueOf(value);
                boolean withLabel = drawEntryLabels && entry.getLabel() != null && !entry.getLabel().isEmpty();

                textPaint.setTextSize(dp(data.getValueTextSize()));
                float valueHeight = textPaint.descent() - textPaint.ascent();
                float labelHeight = 0f;
                if (withLabel) {
                    textPaint.setTextSize(dp(entryLabelTextSize));
                    labelHeight = textPaint.descent() - textPaint.ascent();
                }
                // The value and the label (if any) are stacked and centred on the slice middle.
                float lineTop = y - (valueHeight + labelHeight) / 2f;
                if (withLabel) {
                    canvas.drawText(entry.getLabel(), x, lineTop + valueHeight - textPaint.ascent(), textPaint);
                    textPaint.setTextSize(dp(data.getValueTextSize()));
                }
                canvas.drawText(valueText, x, lineTop - textPaint.ascent(), textPaint);
            }
            angle += sweep;
        }
    }

    private void drawCenterText(Canvas canvas, float cx, float cy, float innerRadius) {
        TextPaint centerPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        centerPaint.setTextSize(dp(CENTER_TEXT_SIZE_DP));
        centerPaint.setColor(Color.BLACK);
        // The text box is the square inscribed in the hole.
        int width = (int) (innerRadius * 1.4f);
        if (width <= 0)
            return;
        StaticLayout layout = new StaticLayout(centerText, centerPaint, width, Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
        canvas.save();
        canvas.translate(cx - width / 2f, cy - layout.getHeight() / 2f);
        layout.draw(canvas);
        canvas.restore();
    }

    private static final class LegendRow {
        final List<LegendEntry> entries = new ArrayList<>();
        final List<Float> widths = new ArrayList<>();
        float width;
        float height;
    }

    private boolean hasForm(LegendEntry entry) {
        return entry.form != Legend.LegendForm.NONE;
    }

    private float entryWidth(LegendEntry entry) {
        float width = 0f;
        boolean hasLabel = entry.label != null && !entry.label.isEmpty();
        if (hasForm(entry))
            width += dp(legend.getFormSize()) + (hasLabel ? dp(4f) : 0f);
        if (hasLabel)
            width += textPaint.measureText(entry.label);
        return width;
    }

    /** Splits the legend entries into rows; a new row is started only when word wrap is on. */
    private List<LegendRow> layoutLegend(float maxWidth) {
        List<LegendRow> rows = new ArrayList<>();
        textPaint.setTextSize(dp(legend.getTextSize()));
        float rowHeight = Math.max(textPaint.descent() - textPaint.ascent(), dp(legend.getFormSize()));
        float space = dp(legend.getXEntrySpace());
        LegendRow row = null;
        for (LegendEntry entry : legend.getEntries()) {
            float width = entryWidth(entry);
            if (width <= 0f)
                continue;
            if (row == null || (legend.isWordWrapEnabled() && !row.entries.isEmpty() && row.width + space + width > maxWidth)) {
                row = new LegendRow();
                row.height = rowHeight;
                rows.add(row);
            }
            if (!row.entries.isEmpty())
                row.width += space;
            row.entries.add(entry);
            row.widths.add(width);
            row.width += width;
        }
        return rows;
    }

    private void drawLegend(Canvas canvas, List<LegendRow> rows, float left, float right, float top) {
        textPaint.setTextSize(dp(legend.getTextSize()));
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setColor(Color.BLACK);
        float formSize = dp(legend.getFormSize());
        float space = dp(legend.getXEntrySpace());
        float y = top;
        canvas.save();
        canvas.clipRect(left, top, right, getHeight());
        for (LegendRow row : rows) {
            float x = left + Math.max(0f, (right - left - row.width) / 2f);
            float middle = y + row.height / 2f;
            for (int i = 0; i < row.entries.size(); i++) {
                LegendEntry entry = row.entries.get(i);
                float entryX = x;
                if (hasForm(entry)) {
                    Legend.LegendForm form = entry.form == Legend.LegendForm.DEFAULT || entry.form == null ? legend.getForm() : entry.form;
                    slicePaint.setColor(entry.formColor);
                    slicePaint.setStyle(Paint.Style.FILL);
                    if (form == Legend.LegendForm.CIRCLE)
                        canvas.drawCircle(entryX + formSize / 2f, middle, formSize / 2f, slicePaint);
                    else if (form == Legend.LegendForm.SQUARE)
                        canvas.drawRect(entryX, middle - formSize / 2f, entryX + formSize, middle + formSize / 2f, slicePaint);
                    entryX += formSize + dp(4f);
                }
                if (entry.label != null && !entry.label.isEmpty())
                    canvas.drawText(entry.label, entryX, middle - (textPaint.ascent() + textPaint.descent()) / 2f, textPaint);
                x += row.widths.get(i) + space;
            }
            y += row.height + dp(2f);
        }
        canvas.restore();
    }
}
