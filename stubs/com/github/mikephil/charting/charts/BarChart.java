/*
 * Stand-in for the chart library (MPAndroidChart, not served here): only the members this app
 * calls. The BarChart view keeps its data and axis, legend and description settings and draws
 * them plainly: one bar per entry with its stack segments in the data set's colours from zero up,
 * the value formatter's text above each bar, the x axis' labels under the bars, the right axis'
 * labels and grid lines, and the legend's colour squares and labels at the bottom. A tap on a bar
 * reports its entry to the selection listener while touch is enabled. It has no zoom, drag or
 * animation, so the scale and drag settings are only kept.
 */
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
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class BarChart extends View {
    private BarData data;
    private Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private OnChartValueSelectedListener selectionListener;
    private boolean touchEnabled = true;
    private boolean scaleEnabled = true;
    private boolean dragDecelerationEnabled = true;
    private float extraBottomOffset;
    private float extraRightOffset;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    public BarData getData() {
        return data;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        selectionListener = listener;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    /**
     * setScaleEnabled and setDragDecelerationEnabled only store their flag here, and nothing reads
     * it. In MPAndroidChart they decide whether pinch zoom works and whether the chart keeps
     * scrolling after a fling.
     */
    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    public void setDragDecelerationEnabled(boolean enabled) {
        dragDecelerationEnabled = enabled;
    }

    /** Extra space under the chart, in dp. */
    public void setExtraBottomOffset(float offset) {
        extraBottomOffset = offset;
    }

    /** Extra space right of the chart, in dp. */
    public void setExtraRightOffset(float offset) {
        extraRightOffset = offset;
    }

    private float px(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    private BarDataSet dataSet() {
        // Only the first data set is ever read, so any further sets in the data are neither drawn
        // nor tappable. MPAndroidChart draws every data set.
        return data == null || data.getDataSetCount() == 0 ? null : data.getDataSetByIndex(0);
    }

    /** Lays out the bar area inside the view, leaving room for labels and legend. */
    private RectF contentRect() {
        BarDataSet set = dataSet();
        float pad = px(8);
        float rightLabels = 0;
        if (axisRight.isEnabled() && axisRight.isDrawLabelsEnabled() && set != null) {
            paint.setTextSize(px(axisRight.getTextSize()));
            for (int i = 0; i < axisRight.getLabelCount(); i++) {
                rightLabels = Math.max(rightLabels, paint.measureText(axisRight.getFormattedLabel(axisValue(i))));
            }
            rightLabels += px(4);
        }
        float bottom = getHeight() - pad - px(extraBottomOffset);
        if (legend.isEnabled() && legend.getEntries().length > 0) bottom -= px(legend.getTextSize()) + pad;
        if (xAxis.isEnabled() && xAxis.isDrawLabelsEnabled()) bottom -= px(xAxis.getTextSize()) + px(4);
        float top = pad + (set != null ? px(set.getValueTextSize()) + px(4) : 0);
        viewPortHandler.setContentRect(pad, top, getWidth() - pad - rightLabels - px(extraRightOffset), bottom);
        return viewPortHandler.getContentRect();
    }

    private float axisMin() {
        BarDataSet set = dataSet();
        return axisRight.getAxisMinimum(set == null ? 0 : Math.min(0, set.getYMin()));
    }

    private float axisMax() {
        float max = data == null ? 1 : data.getYMax();
        return max > axisMin() ? max : axisMin() + 1;
    }

    /** The value of the i-th of the right axis' evenly spaced labels. */
    private float axisValue(int i) {
        int steps = Math.max(1, axisRight.getLabelCount() - 1);
        return axisMin() + (axisMax() - axisMin()) * i / steps;
    }

    private float yPixel(RectF r, float value) {
        return r.bottom - (value - axisMin()) / (axisMax() - axisMin()) * r.height();
    }

    private float xPixel(RectF r, float x) {
        int count = dataSet().getEntryCount();
        return r.left + (x + 0.5f) / count * r.width();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        BarDataSet set = dataSet();
        if (set == null || set.getEntryCount() == 0) {
            paint.setColor(Color.DKGRAY);
            paint.setTextSize(px(12));
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        RectF r = contentRect();

        // grid lines and labels of the right axis, grid of the left one
        for (YAxis axis : new YAxis[] { axisLeft, axisRight }) {
            if (!axis.isEnabled()) continue;
            paint.setTextSize(px(axis.getTextSize()));
            for (int i = 0; i < axisRight.getLabelCount(); i++) {
                float value = axisValue(i);
                float y = yPixel(r, value);
                if (axis.isDrawGridLinesEnabled()) {
                    paint.setColor(axis.getGridColor());
                    canvas.drawLine(r.left, y, r.right, y, paint);
                }
                if (axis.isDrawLabelsEnabled()) {
                    paint.setColor(Color.DKGRAY);
                    paint.setTextAlign(axis == axisRight ? Paint.Align.LEFT : Paint.Align.RIGHT);
                    canvas.drawText(axis.getFormattedLabel(value),
                            axis == axisRight ? r.right + px(4) : r.left - px(4), y + px(axis.getTextSize()) / 3, paint);
                }
            }
            if (axis.isDrawAxisLineEnabled()) {
                paint.setColor(Color.GRAY);
                float x = axis == axisRight ? r.right : r.left;
                canvas.drawLine(x, r.top, x, r.bottom, paint);
            }
            if (axis.isDrawZeroLineEnabled()) {
                paint.setColor(Color.GRAY);
                canvas.drawLine(r.left, yPixel(r, 0), r.right, yPixel(r, 0), paint);
            }
        }

        // the stacked bars, their values above and the x labels under them
        float half = data.getBarWidth() / 2 / set.getEntryCount() * r.width();
        int[] colors = set.getColors();
        for (int i = 0; i < set.getEntryCount(); i++) {
            BarEntry entry = set.getEntryForIndex(i);
            float center = xPixel(r, entry.getX());
            float base = 0;
            float[] vals = entry.getYVals();
            // Each stack segment starts where the previous one ended, so a negative value is drawn
            // back down over the bar. MPAndroidChart stacks negative values below zero, apart from
            // the positive ones.
            for (int j = 0; j < vals.length; j++) {
                paint.setColor(colors[j % colors.length]);
                canvas.drawRect(center - half, yPixel(r, base + vals[j]), center + half, yPixel(r, base), paint);
                base += vals[j];
            }
            paint.setColor(Color.DKGRAY);
            paint.setTextAlign(Paint.Align.CENTER);
            if (set.getValueFormatter() != null) {
                String text = set.getValueFormatter().getFormattedValue(entry.getY(), entry, 0, viewPortHandler);
                paint.setTextSize(px(set.getValueTextSize()));
                canvas.drawText(text, center, yPixel(r, entry.getPositiveSum()) - px(4), paint);
            }
            if (xAxis.isEnabled() && xAxis.isDrawLabelsEnabled()) {
                paint.setTextSize(px(xAxis.getTextSize()));
                canvas.drawText(xAxis.getFormattedLabel(entry.getX()), center, r.bottom + px(4) + px(xAxis.getTextSize()), paint);
            }
        }

        // the legend: a colour square and a label per entry, left to right
        if (legend.isEnabled()) {
            float size = px(legend.getTextSize());
            float x = r.left;
            float y = getHeight() - px(8) - px(extraBottomOffset);
            paint.setTextSize(size);
            paint.setTextAlign(Paint.Align.LEFT);
            for (LegendEntry entry : legend.getEntries()) {
                paint.setColor(entry.formColor);
                canvas.drawRect(x, y - size, x + size, y, paint);
                x += size + px(4);
                paint.setColor(Color.DKGRAY);
                String label = entry.label == null ? "" : entry.label;
                canvas.drawText(label, x, y - size / 5, paint);
                x += paint.measureText(label) + px(12);
            }
        }

        if (description != null && description.getText() != null && !description.getText().isEmpty()) {
            paint.setColor(Color.DKGRAY);
            paint.setTextAlign(Paint.Align.RIGHT);
            paint.setTextSize(px(10));
            canvas.drawText(description.getText(), description.getX(), description.getY(), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        BarDataSet set = dataSet();
        if (!touchEnabled || set == null || set.getEntryCount() == 0) return super.onTouchEvent(event);
        // Every ACTION_UP inside the bar area picks the entry under its x, even at the end of a
        // drag, and no highlight is drawn. MPAndroidChart reports only a tap, draws the selected
        // bar highlighted, and reports nothing selected when the same bar is tapped again.
        if (event.getAction() == MotionEvent.ACTION_UP && selectionListener != null) {
            RectF r = contentRect();
            int index = (int) ((event.getX() - r.left) / r.width() * set.getEntryCount());
            if (event.getX() >= r.left && index >= 0 && index < set.getEntryCount()) {
                BarEntry entry = set.getEntryForIndex(index);
                selectionListener.onValueSelected(entry, new Highlight(entry.getX(), 0));
            } else {
                selectionListener.onNothingSelected();
            }
        }
        return true;
    }
}
