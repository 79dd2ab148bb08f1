package com.base.bj.paysdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 加载动画：窗口上显示时转动的圆弧
 */
public class PageLoadingView extends View
{
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean loading;
    private float angle;

    public PageLoadingView(Context context)
    {
        this(context, null);
    }

    public PageLoadingView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * density);
        paint.setColor(0xFF3F9BFF);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int size = (int) (40 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        loading = true;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        stopLoading();
        super.onDetachedFromWindow();
    }

    public void stopLoading()
    {
        loading = false;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        float inset = paint.getStrokeWidth();
        float size = Math.min(getWidth(), getHeight()) - inset;
        canvas.drawArc(inset, inset, size, size, angle, 270, false, paint);
        if (loading)
        {
            angle = (angle + 12) % 360;
            postInvalidateDelayed(30);
        }
    }
}
