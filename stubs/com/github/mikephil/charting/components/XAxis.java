/** Stand-in for MPAndroidChart's XAxis: stored x axis settings (the stand-in chart draws its labels along the top). */
package com.github.mikephil.charting.components;

import android.graphics.Color;

/**
 * Only TOP and BOTTOM exist here; the library's enum also has BOTH_SIDED, TOP_INSIDE and
 * BOTTOM_INSIDE.
 */
public class XAxis extends AxisBase {
    public enum XAxisPosition { TOP, BOTTOM }

    private int gridColor = Color.GRAY;
    private int textColor = Color.BLACK;
    private boolean drawAxisLine = true;
    private XAxisPosition position = XAxisPosition.TOP;

    public int getGridColor() {
        return gridColor;
    }

    public void setGridColor(int gridColor) {
        this.gridColor = gridColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setDrawAxisLine(boolean drawAxisLine) {
        this.drawAxisLine = drawAxisLine;
    }

    public XAxisPosition getPosition() {
        return position;
    }

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }
}
