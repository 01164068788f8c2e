/** Stand-in for MPAndroidChart's ValueFormatter: turns a bar into the label drawn above it, and an
 *  axis value into its label. */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.data.BarEntry;

public class ValueFormatter {
    public String getFormattedValue(float value) {
        return String.valueOf(value);
    }

    public String getBarLabel(BarEntry barEntry) {
        return String.valueOf(barEntry.getY());
    }
}
