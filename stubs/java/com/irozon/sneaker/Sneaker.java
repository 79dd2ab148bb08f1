// Stand-in for Sneaker: a banner (icon, title, message, background colour) laid over the top of the activity's content, removed after its duration or on a tap.
package com.irozon.sneaker;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Sneaker {
    private static final String TAG = "sneaker";
    private final Activity activity;
    private String title = "";
    private int titleColor = android.R.color.white;
    private String message = "";
    private int messageColor = android.R.color.white;
    private int duration = 3000;
    private boolean autoHide = true;
    private int height = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int icon;
    private int iconTint = -1;

    private Sneaker(Activity activity) {
        this.activity = activity;
    }

    public static Sneaker with(Activity activity) {
        return new Sneaker(activity);
    }

    public Sneaker setTitle(String title, int colorRes) {
        this.title = title;
        titleColor = colorRes;
        return this;
    }

    public Sneaker setMessage(String message, int colorRes) {
        this.message = message;
        messageColor = colorRes;
        return this;
    }

    public Sneaker setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public Sneaker autoHide(boolean autoHide) {
        this.autoHide = autoHide;
        return this;
    }

    /** Height in pixels. */
    public Sneaker setHeight(int height) {
        this.height = height;
        return this;
    }

    /**
     * isCircular is ignored here, while Sneaker draws the icon cropped to a circle.
     */
    public Sneaker setIcon(int icon, int tintColorRes, boolean isCircular) {
        this.icon = icon;
        iconTint = tintColorRes;
        return this;
    }

    /** Shows the banner on the given background colour, replacing one already shown. */
    public void sneak(int backgroundColorRes) {
        final ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null) return;
        View old = content.findViewWithTag(TAG);
        if (old != null) content.removeView(old);
        int pad = (int) (12 * activity.getResources().getDisplayMetrics().density);
        final LinearLayout banner = new LinearLayout(activity);
        banner.setTag(TAG);
        banner.setGravity(Gravity.CENTER_VERTICAL);
        banner.setPadding(pad, pad, pad, pad);
        banner.setBackgroundColor(color(backgroundColorRes));
        if (icon != 0) {
            ImageView image = new ImageView(activity);
            image.setImageResource(icon);
            if (iconTint != -1) image.setColorFilter(color(iconTint), PorterDuff.Mode.SRC_IN);
            image.setPadding(0, 0, pad, 0);
            banner.addView(image);
        }
        LinearLayout texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.addView(text(title, titleColor, 16));
        texts.addView(text(message, messageColor, 14));
        banner.addView(texts);
        banner.setOnClickListener(v -> content.removeView(banner));
        content.addView(banner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.TOP));
        if (autoHide) banner.postDelayed(() -> content.removeView(banner), duration);
    }

    private TextView text(String text, int colorRes, int sizeSp) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(color(colorRes));
        view.setTextSize(sizeSp);
        view.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
        return view;
    }

    private int color(int colorRes) {
        return activity.getResources().getColor(colorRes);
    }
}
