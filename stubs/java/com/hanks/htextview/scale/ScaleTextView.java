// Stand-in for HTextView's ScaleTextView: shows new text with a short scale-in animation.
package com.hanks.htextview.scale;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScaleTextView extends TextView {
    public ScaleTextView(Context context) {
        super(context);
    }

    public ScaleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The whole view scales, while HTextView animates each character in turn.
     */
    public void animateText(CharSequence text) {
        setText(text);
        setScaleX(0.6f);
        setScaleY(0.6f);
        setAlpha(0f);
        animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(400).start();
    }
}
