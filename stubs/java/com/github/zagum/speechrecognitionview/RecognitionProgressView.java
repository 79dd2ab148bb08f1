// Stand-in for RecognitionProgressView: a row of coloured bars whose heights follow the speech volume.
package com.github.zagum.speechrecognitionview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

public class RecognitionProgressView extends View {
    private static final float[] SHAPE = {0.6f, 1f, 0.8f, 1f, 0.6f};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float density;
    private int[] colors = {0xFF9E9E9E, 0xFF9E9E9E, 0xFF9E9E9E, 0xFF9E9E9E, 0xFF9E9E9E};
    private boolean playing;
    private float level;

    public RecognitionProgressView(Context context) {
        this(context, null);
    }

    public RecognitionProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setColors(int[] colors) {
        this.colors = colors;
        invalidate();
    }

    public void play() {
        playing = true;
        invalidate();
    }

    public void stop() {
        playing = false;
        level = 0;
        invalidate();
    }

    /** The volume (the recogniser's 0..30 scale) sets the bar heights. */
    public void onRmsChanged(float rmsdB) {
        level = Math.max(0f, Math.min(1f, rmsdB / 30f));
        invalidate();
    }

    public void onRmsChanged(int rmsdB) {
        onRmsChanged((float) rmsdB);
    }

    public void onReadyForSpeech(Bundle params) {
        playing = true;
        invalidate();
    }

    public void onBeginningOfSpeech() {
        playing = true;
        invalidate();
    }

    public void onEndOfSpeech() {
        level = 0;
        invalidate();
    }

    public void onError(int error) {
        level = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!playing || colors.length == 0) return;
        float width = 6 * density, gap = 6 * density, base = 8 * density;
        float max = Math.max(0, getHeight() - base);
        float x = (getWidth() - colors.length * width - (colors.length - 1) * gap) / 2;
        for (int i = 0; i < colors.length; i++) {
            float h = base + max * level * SHAPE[i % SHAPE.length];
            rect.set(x, (getHeight() - h) / 2, x + width, (getHeight() + h) / 2);
            paint.setColor(colors[i]);
            canvas.drawRoundRect(rect, width / 2, width / 2, paint);
            x += width + gap;
        }
    }
}
