// Stand-in for CompoundIconTextView: a TextView whose right icon can be set from a (vector) drawable resource.
package com.github.aakira.compoundicontextview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.content.res.AppCompatResources;
import android.util.AttributeSet;
import android.widget.TextView;

public class CompoundIconTextView extends TextView {
    public CompoundIconTextView(Context context) {
        super(context);
    }

    public CompoundIconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVectorDrawableRight(int resId) {
        Drawable[] d = getCompoundDrawables();
        Drawable right = resId == 0 ? null : AppCompatResources.getDrawable(getContext(), resId);
        setCompoundDrawablesWithIntrinsicBounds(d[0], d[1], right, d[3]);
    }
}
