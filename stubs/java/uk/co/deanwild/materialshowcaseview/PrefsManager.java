// Stand-in for MaterialShowcaseView: remembers in SharedPreferences which showcases and sequences were already shown.
package uk.co.deanwild.materialshowcaseview;

import android.content.Context;
import android.content.SharedPreferences;

class PrefsManager {
    static final int DONE = -1;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("material_showcaseview_prefs", Context.MODE_PRIVATE);
    }

    /** 0 when never shown, the next item of a sequence, or DONE. */
    static int getStatus(Context context, String id) {
        return prefs(context).getInt("status_" + id, 0);
    }

    static void setStatus(Context context, String id, int status) {
        prefs(context).edit().putInt("status_" + id, status).apply();
    }
}
