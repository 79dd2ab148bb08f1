// Stand-in for MPAndroidChart's LineChart: draws each data set as a line, with x labels from the axis formatter, left y labels, grid and legend.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

/**
 * This stub has no touch handling, so it neither drags, zooms nor highlights values, all of which
 * MPAndroidChart's LineChart does by default.
 */
public class LineChart extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    /**
     * The right axis keeps its settings but is never drawn here, whereas MPAndroidChart draws a
     * right y axis unless it is disabled.
     */
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private Description description = new Description();
    private LineData data;
    private float xMin, xMax, yMin, yMax, left, top, right, bottom;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineData getData() {
        return data;
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public Description getDescription() {
        return description;
    }

    public void setDescription(Description description) {
        this.description = description;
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

    public Legend getLegend() {
        return legend;
    }

    /** This chart never zooms, so there is nothing to switch. */
    public void setScaleEnabled(boolean enabled) {
    }

    private float px(float x) {
        return xMax == xMin ? (left + right) / 2 : left + (x - xMin) / (xMax - xMin) * (right - left);
    }

    private float py(float y) {
        return bottom - (y - yMin) / (yMax - yMin) * (bottom - top);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no data this stub draws nothing, where MPAndroidChart shows its no-data text.
        if (data == null) return;
        float d = getResources().getDisplayMetrics().density;
        xMin = yMin = Float.MAX_VALUE;
        xMax = yMax = -Float.MAX_VALUE;
        for (LineDataSet set : data.getDataSets()) {
            for (Entry e : set.getValues()) {
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
                yMin = Math.min(yMin, e.getY());
                yMax = Math.max(yMax, e.getY());
            }
        }
        if (xMin > xMax) return;
        if (yMax == yMin) {
            yMax += 1;
            yMin -= 1;
        }
        float range = yMax - yMin;
        yMax += range * axisLeft.getSpaceTop() / 100f;
        yMin -= range * axisLeft.getSpaceBottom() / 100f;

        boolean yLabels = axisLeft.isEnabled() && axisLeft.isDrawLabelsEnabled();
        paint.setTextSize(axisLeft.getTextSize() * d);
        left = getPaddingLeft() + 4 * d + (yLabels ? paint.measureText(axisLeft.getFormattedLabel(yMax)) + 4 * d : 0);
        right = getWidth() - getPaddingRight() - 8 * d;
        top = getPaddingTop() + 8 * d;
        bottom = getHeight() - getPaddingBottom() - (legend.isEnabled() ? legend.getTextSize() * d * 2 : 0);
        float xText = xAxis.getTextSize() * d;
        boolean xBottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        if (xAxis.isEnabled() && xAxis.isDrawLabelsEnabled()) {
            if (xBottom) bottom -= xText * 1.6f;
            else top += xText * 1.6f;
        }

        // y axis: labels, grid and zero line
        paint.setStrokeWidth(d / 2);
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setTextSize(axisLeft.getTextSize() * d);
        // This stub always draws five evenly spaced y lines from yMin to yMax and ignores the left
        // axis label count, unlike MPAndroidChart, which picks rounded steps from that count.
        for (int i = 0; i < 5 && axisLeft.isEnabled(); i++) {
            float v = yMin + (yMax - yMin) * i / 4;
            paint.setColor(0xFFE0E0E0);
            if (axisLeft.isDrawGridLinesEnabled()) canvas.drawLine(left, py(v), right, py(v), paint);
            paint.setColor(axisLeft.getTextColor());
            if (yLabels) canvas.drawText(axisLeft.getFormattedLabel(v), left - 4 * d, py(v) + paint.getTextSize() / 3, paint);
        }
        if (axisLeft.isDrawZeroLineEnabled() && yMin <= 0 && yMax >= 0) canvas.drawLine(left, py(0), right, py(0), paint);

        // x axis: labels from the formatter and grid
        int count = xAxis.getLabelCount();
        float step = (xMax - xMin) / (count - 1);
        float g = xAxis.getGranularity();
        if (!xAxis.isForceLabelsEnabled() && g > 0) step = (float) Math.ceil(Math.max(step, g) / g) * g;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(xText);
        for (float v = xMin; v <= xMax + step / 100 && xAxis.isEnabled(); v += step) {
            paint.setColor(0xFFE0E0E0);
            if (xAxis.isDrawGridLinesEnabled()) canvas.drawLine(px(v), top, px(v), bottom, paint);
            paint.setColor(xAxis.getTextColor());
            if (xAxis.isDrawLabelsEnabled()) canvas.drawText(xAxis.getFormattedLabel(v), px(v), xBottom ? bottom + xText * 1.3f : top - xText * 0.5f, paint);
            if (step <= 0) break;
        }
        if (xAxis.isEnabled() && xAxis.isDrawAxisLineEnabled()) canvas.drawLine(left, xBottom ? bottom : top, right, xBottom ? bottom : top, paint);

        // the lines
        for (LineDataSet set : data.getDataSets()) {
            path.reset();
            for (Entry e : set.getValues()) {
                if (path.isEmpty()) path.moveTo(px(e.getX()), py(e.getY()));
                else path.lineTo(px(e.getX()), py(e.getY()));
            }
            if (set.isDrawFilledEnabled() && !set.getValues().isEmpty()) {
                Path fill = new Path(path);
                fill.lineTo(px(set.getValues().get(set.getValues().size() - 1).getX()), bottom);
                fill.lineTo(px(set.getValues().get(0).getX()), bottom);
                fill.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getFillColor());
                paint.setAlpha(set.getFillAlpha());
                canvas.drawPath(fill, paint);
            }
            paint.setColor(set.getColor());
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * d);
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
            for (Entry e : set.getValues()) {
                if (set.isDrawCirclesEnabled()) canvas.drawCircle(px(e.getX()), py(e.getY()), 3 * d, paint);
                // Point values are labelled with the left axis formatter, whereas MPAndroidChart
                // uses the data set's own value formatter.
                if (set.isDrawValuesEnabled()) canvas.drawText(axisLeft.getFormattedLabel(e.getY()), px(e.getX()), py(e.getY()) - 4 * d, paint);
            }
        }

        // legend and description
        float y = getHeight() - getPaddingBottom() - legend.getTextSize() * d * 0.6f;
        float x = left;
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(legend.getTextSize() * d);
        for (LineDataSet set : data.getDataSets()) {
            if (!legend.isEnabled() || set.getLabel() == null) break;
            paint.setColor(set.getColor());
            canvas.drawRect(x, y - paint.getTextSize() * 0.7f, x + paint.getTextSize() * 0.7f, y, paint);
            x += paint.getTextSize();
            paint.setColor(legend.getTextColor());
            canvas.drawText(set.getLabel(), x, y, paint);
            x += paint.measureText(set.getLabel()) + 2 * paint.getTextSize();
        }
        if (description.isEnabled() && description.getText() != null) {
            paint.setTextAlign(Paint.Align.RIGHT);
            paint.setTextSize(description.getTextSize() * d);
            paint.setColor(description.getTextColor());
            canvas.drawText(description.getText(), right, y, paint);
        }
    }
}
