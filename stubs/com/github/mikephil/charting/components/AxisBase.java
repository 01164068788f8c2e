/** Stand-in for MPAndroidChart's AxisBase: stored axis settings (the stand-in chart draws no axes). */
package com.github.mikephil.charting.components;

public abstract class AxisBase extends ComponentBase {
    private boolean drawGridLines = true;

    public void setDrawGridLines(boolean drawGridLines) {
        this.drawGridLines = drawGridLines;
    }
}
