// Stand-in for CardSlidePanel: stacks the adapter's cards; the top card swiped sideways (or tapped) makes way for the next.
package com.stone.card;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

public class CardSlidePanel extends FrameLayout {
    private static final int STACK = 3;
    private final int touchSlop;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            showCards();
        }
    };
    private BaseAdapter adapter;
    private int top;
    private float downX;
    private boolean dragging;

    public CardSlidePanel(Context context) {
        this(context, null);
    }

    public CardSlidePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(BaseAdapter adapter) {
        if (this.adapter != null) this.adapter.unregisterDataSetObserver(observer);
        this.adapter = adapter;
        top = 0;
        if (adapter != null) adapter.registerDataSetObserver(observer);
        showCards();
    }

    /** Lays the next cards under the top one, each a little lower and smaller. */
    private void showCards() {
        removeAllViews();
        int count = adapter == null ? 0 : adapter.getCount();
        if (count == 0) return;
        top %= count;
        float step = 8 * getResources().getDisplayMetrics().density;
        for (int i = Math.min(STACK, count) - 1; i >= 0; i--) {
            View card = adapter.getView((top + i) % count, null, this);
            card.setTranslationY(i * step);
            card.setScaleX(1 - i * 0.04f);
            addView(card);
        }
    }

    private View topCard() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > touchSlop) {
            dragging = true;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View card = topCard();
        if (card == null) return false;
        float dx = ev.getX() - downX;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                dragging |= Math.abs(dx) > touchSlop;
                if (dragging) {
                    card.setTranslationX(dx);
                    card.setRotation(dx / getWidth() * 15);
                }
                return true;
            case MotionEvent.ACTION_UP:
                // Here the card is swapped at once; CardSlidePanel slides a released card off the
                // screen before showing the next.
                if (!dragging || Math.abs(dx) > getWidth() / 4f) {
                    top++;
                    showCards();
                } else {
                    card.animate().translationX(0).rotation(0).setDuration(150).start();
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                card.setTranslationX(0);
                card.setRotation(0);
                dragging = false;
                return true;
        }
        return super.onTouchEvent(ev);
    }
}
