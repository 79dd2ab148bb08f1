// Stand-in for Aesthetic: stores theme colours in SharedPreferences and paints them on the app's activities (action bar, status bar) now and on each resume.
package com.afollestad.aesthetic;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

public class Aesthetic {
    private static final String PRIMARY = "colorPrimary", PRIMARY_DARK = "colorPrimaryDark";
    private static Aesthetic instance;
    private static Application application;
    private static Activity resumed;
    private final Map<String, Integer> pending = new HashMap<>();

    public static Aesthetic get() {
        if (instance == null) instance = new Aesthetic();
        return instance;
    }

    /** Called by every app activity as it is created; from then on each resumed activity gets the stored colours. */
    public static Aesthetic attach(AppCompatActivity activity) {
        if (application != activity.getApplication()) {
            application = activity.getApplication();
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                public void onActivityResumed(Activity a) {
                    resumed = a;
                    paint(a);
                }

                public void onActivityPaused(Activity a) {
                    if (resumed == a) resumed = null;
                }

                public void onActivityCreated(Activity a, Bundle b) {
                }

                public void onActivityStarted(Activity a) {
                }

                public void onActivityStopped(Activity a) {
                }

                public void onActivitySaveInstanceState(Activity a, Bundle b) {
                }

                public void onActivityDestroyed(Activity a) {
                }
            });
        }
        return get();
    }

    public Aesthetic colorPrimary(int color) {
        pending.put(PRIMARY, color);
        return this;
    }

    public Aesthetic colorPrimaryDark(int color) {
        pending.put(PRIMARY_DARK, color);
        return this;
    }

    public Aesthetic colorAccent(int color) {
        pending.put("colorAccent", color);
        return this;
    }

    public Aesthetic textColorPrimaryInverseRes(int colorRes) {
        pending.put("textColorPrimaryInverseRes", colorRes);
        return this;
    }

    public Aesthetic textColorSecondaryInverseRes(int colorRes) {
        pending.put("textColorSecondaryInverseRes", colorRes);
        return this;
    }

    /** Stores the colours set since the last apply and paints them on the resumed activity. */
    public void apply() {
        if (application == null) return;
        SharedPreferences.Editor editor = prefs(application).edit();
        for (Map.Entry<String, Integer> e : pending.entrySet()) editor.putInt(e.getKey(), e.getValue());
        editor.apply();
        pending.clear();
        if (resumed != null) paint(resumed);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("aesthetic", Context.MODE_PRIVATE);
    }

    /**
     * Only the action bar and the status bar are painted here; the accent colour and the two
     * inverse text colours are stored but never applied, while the real Aesthetic also tints
     * widgets with the accent colour.
     */
    private static void paint(Activity activity) {
        SharedPreferences prefs = prefs(activity);
        if (prefs.contains(PRIMARY) && activity instanceof AppCompatActivity) {
            ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
            if (bar != null) bar.setBackgroundDrawable(new ColorDrawable(prefs.getInt(PRIMARY, 0)));
        }
        if (prefs.contains(PRIMARY_DARK)) activity.getWindow().setStatusBarColor(prefs.getInt(PRIMARY_DARK, 0));
    }
}
