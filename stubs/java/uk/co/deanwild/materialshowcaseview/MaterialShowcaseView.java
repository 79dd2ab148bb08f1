// Stand-in for MaterialShowcaseView: an overlay that dims the screen except a circle around the target and shows a text and a dismiss label; singleUse ids show only once.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MaterialShowcaseView extends FrameLayout {
    private final Paint clear = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextView contentText;
    private final TextView dismissText;
    private final LinearLayout texts;
    private View target;
    private int maskColour = 0xDD000000;
    private boolean dismissOnTouch;
    private boolean dismissOnTargetTouch;
    private String singleUseId;
    private long delay;
    private float cx, cy, radius;
    Runnable onDismissed;

    MaterialShowcaseView(Activity activity) {
        super(activity);
        setWillNotDraw(false);
        clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        int pad = (int) (24 * activity.getResources().getDisplayMetrics().density);
        texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(pad, pad, pad, pad);
        contentText = new TextView(activity);
        contentText.setTextColor(Color.WHITE);
        contentText.setTextSize(18);
        dismissText = new TextView(activity);
        dismissText.setTextColor(Color.WHITE);
        dismissText.setTextSize(16);
        dismissText.setPadding(0, pad / 2, 0, 0);
        dismissText.setOnClickListener(v -> dismiss());
        texts.addView(contentText);
        texts.addView(dismissText);
        addView(texts, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Only the delay, mask colour and content text colour are taken over here, unlike the library,
     * whose setConfig also applies its other settings such as the shape and the fade duration.
     */
    void setConfig(ShowcaseConfig config) {
        delay = config.delay;
        if (config.maskColor != null) maskColour = config.maskColor;
        if (config.contentTextColor != null) contentText.setTextColor(config.contentTextColor);
    }

    /** Adds the overlay to the activity after the delay; returns false when its singleUse id was already shown. */
    public boolean show(final Activity activity) {
        if (singleUseId != null && PrefsManager.getStatus(activity, singleUseId) == PrefsManager.DONE) return false;
        if (singleUseId != null) PrefsManager.setStatus(activity, singleUseId, PrefsManager.DONE);
        final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.postDelayed(() -> {
            if (activity.isFinishing()) return;
            // The overlay appears at once and is later removed at once, unlike the library, which
            // by default fades it in on show and out on dismissal.
            decor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }, delay);
        return true;
    }

    private void dismiss() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) parent.removeView(this);
        if (onDismissed != null) onDismissed.run();
    }

    /** Places the circle on the target and the texts in the half of the screen away from it. */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (target == null) {
            super.onLayout(changed, left, top, right, bottom);
            return;
        }
        int[] me = new int[2];
        int[] it = new int[2];
        getLocationInWindow(me);
        target.getLocationInWindow(it);
        cx = it[0] - me[0] + target.getWidth() / 2f;
        cy = it[1] - me[1] + target.getHeight() / 2f;
        radius = Math.max(target.getWidth(), target.getHeight()) / 2f + 20 * getResources().getDisplayMetrics().density;
        int gravity = cy > (bottom - top) / 2f ? Gravity.TOP : Gravity.BOTTOM;
        LayoutParams lp = (LayoutParams) texts.getLayoutParams();
        if (lp.gravity != gravity) {
            lp.gravity = gravity;
            texts.setLayoutParams(lp);
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        canvas.drawColor(maskColour);
        canvas.drawCircle(cx, cy, radius, clear);
        canvas.restoreToCount(layer);
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - cx, dy = event.getY() - cy;
            if (dismissOnTouch || (dismissOnTargetTouch && dx * dx + dy * dy <= radius * radius)) dismiss();
        }
        return true;
    }

    public static class Builder {
        private final MaterialShowcaseView view;

        public Builder(Activity activity) {
            view = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        public Builder setDismissText(int resId) {
            view.dismissText.setText(resId);
            return this;
        }

        public Builder setContentText(int resId) {
            view.contentText.setText(resId);
            return this;
        }

        public Builder setMaskColour(int maskColour) {
            view.maskColour = maskColour;
            return this;
        }

        public Builder setDismissTextColor(int textColour) {
            view.dismissText.setTextColor(textColour);
            return this;
        }

        public Builder setDismissOnTouch(boolean dismissOnTouch) {
            view.dismissOnTouch = dismissOnTouch;
            return this;
        }

        public Builder setDismissOnTargetTouch(boolean dismissOnTargetTouch) {
            view.dismissOnTargetTouch = dismissOnTargetTouch;
            return this;
        }

        public Builder singleUse(String showcaseID) {
            view.singleUseId = showcaseID;
            return this;
        }

        public MaterialShowcaseView build() {
            return view;
        }
    }
}
