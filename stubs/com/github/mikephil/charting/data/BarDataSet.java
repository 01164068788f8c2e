/** Stand-in for MPAndroidChart's BarDataSet: the entries of one bar series and how they are drawn. */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.List;

public class BarDataSet {
    private final List<BarEntry> entries;
    private int color = Color.rgb(140, 234, 255);
    private int valueTextColor = Color.BLACK;
    private float valueTextSize = 12f;
    private ValueFormatter valueFormatter = new ValueFormatter();

    /** The label is only shown by a legend, which the stand-in chart does not draw. */
    public BarDataSet(List<BarEntry> entries, String label) {
        this.entries = entries;
    }

    public List<BarEntry> getEntries() {
        return entries;
    }

    /** Entries carry no icons here, so there is nothing to switch. */
    public void setDrawIcons(boolean enabled) {
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getValueTextColor() {
        return valueTextColor;
    }

    public void setValueTextColor(int valueTextColor) {
        this.valueTextColor = valueTextColor;
    }

    /** In dp. */
    public float getValueTextSize() {
        return valueTextSize;
    }

    public void setValueTextSize(float valueTextSize) {
        this.valueTextSize = valueTextSize;
    }

    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public void setValueFormatter(ValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }
}
