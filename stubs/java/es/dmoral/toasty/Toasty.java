// Stand-in for Toasty: Toasts whose text sits on a coloured background (green success, red error, orange warning, grey normal).
package es.dmoral.toasty;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.widget.TextView;
import android.widget.Toast;

public class Toasty {
    public static Toast success(Context context, CharSequence message, int duration) {
        return make(context, message, duration, 0xFF388E3C, null);
    }

    public static Toast error(Context context, CharSequence message, int duration) {
        return make(context, message, duration, 0xFFD50000, null);
    }

    public static Toast warning(Context context, CharSequence message, int duration) {
        return make(context, message, duration, 0xFFFFA900, null);
    }

    public static Toast normal(Context context, CharSequence message, int duration) {
        return make(context, message, duration, 0xFF353A3E, null);
    }

    public static Toast normal(Context context, CharSequence message, int duration, Drawable icon) {
        return make(context, message, duration, 0xFF353A3E, icon);
    }

    /**
     * Success, error and warning show no icon here; Toasty draws its own icon on each by default,
     * on a rounded background.
     */
    private static Toast make(Context context, CharSequence message, int duration, int color, Drawable icon) {
        Toast toast = Toast.makeText(context, message, duration);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        TextView view = new TextView(context);
        view.setText(message);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(color);
        view.setPadding(pad, pad, pad, pad);
        view.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        view.setCompoundDrawablePadding(pad);
        toast.setView(view);
        return toast;
    }
}
