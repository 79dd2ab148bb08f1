// Stand-in for MPAndroidChart: a labelled line at a fixed axis value.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class LimitLine extends ComponentBase {
    private final float limit;
    private final String label;
    private int lineColor = Color.rgb(237, 91, 91);
    private float lineWidth = 2f;

    public LimitLine(float limit, String label) {
        this.limit = limit;
        this.label = label;
    }

    public int getLineColor() {
        return lineColor;
    }

    public void setLineColor(int color) {
        lineColor = color;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    /**
     * The width is stored unclamped here, while MPAndroidChart clamps it to 0.2..12 dp.
     */
    public void setLineWidth(float width) {
        lineWidth = width;
    }
}
