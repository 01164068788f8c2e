/** Stand-in for MPAndroidChart's BarChart: draws the bars of its BarData, scaled to the view, each
 *  labelled above by its data set's ValueFormatter and along the top by the x axis's formatter, in the
 *  x axis's text colour; shows the no-data text while it has no data. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

public class BarChart extends View {
    private static final float AXIS_TEXT_SIZE = 10f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density = getResources().getDisplayMetrics().density;
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private String noDataText = "No chart data available.";
    private BarData data;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    // The stand-in has no touch, zoom, drag, border or grid background; these settings have no effect.
    public void setTouchEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setBorderColor(int color) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    public void setNoDataText(String text) {
        noDataText = text;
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

    public BarData getData() {
        return data;
    }

    /** Like the real chart, does not redraw by itself: call invalidate() after. */
    public void setData(BarData data) {
        this.data = data;
    }

    public void clear() {
        data = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            paint.setColor(Color.GRAY);
            paint.setTextSize(12 * density);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        // One slot per x step between the smallest and largest x; heights relative to the largest y,
        // below a row of x axis labels.
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = 0, labelSpace = 0, axisSpace = AXIS_TEXT_SIZE * density * 1.5f;
        for (BarDataSet set : data.getDataSets()) {
            labelSpace = Math.max(labelSpace, set.getValueTextSize() * density * 1.5f);
            for (BarEntry e : set.getEntries()) {
                minX = Math.min(minX, e.getX());
                maxX = Math.max(maxX, e.getX());
                maxY = Math.max(maxY, e.getY());
            }
        }
        float slot = getWidth() / (maxX - minX + 1), plotHeight = getHeight() - labelSpace - axisSpace;
        for (BarDataSet set : data.getDataSets()) {
            for (BarEntry e : set.getEntries()) {
                float left = (e.getX() - minX) * slot, top = getHeight() - (maxY > 0 ? e.getY() / maxY : 0) * plotHeight;
                paint.setColor(set.getColor());
                canvas.drawRect(left + slot * 0.1f, top, left + slot * 0.9f, getHeight(), paint);
                paint.setColor(set.getValueTextColor());
                paint.setTextSize(set.getValueTextSize() * density);
                canvas.drawText(set.getValueFormatter().getBarLabel(e), left + slot / 2, top - 2 * density, paint);
                paint.setColor(xAxis.getTextColor());
                paint.setTextSize(AXIS_TEXT_SIZE * density);
                canvas.drawText(xAxis.getValueFormatter().getFormattedValue(e.getX()), left + slot / 2, AXIS_TEXT_SIZE * density, paint);
            }
        }
    }
}
