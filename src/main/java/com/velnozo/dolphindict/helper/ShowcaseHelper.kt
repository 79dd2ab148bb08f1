/*
 * Builds and shows a MaterialShowcaseView that highlights one target view with a hint text,
 * dismissed by a touch anywhere or on the target. show() does nothing when the activity is null.
 */
package com.velnozo.dolphindict.helper

import android.app.Activity
import android.view.View
import com.velnozo.dolphindict.R
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView

class ShowcaseHelper {
    companion object {
        fun show(activity: Activity?, target: View, contentTextRes: Int, singleUseId: String) {
            if (activity == null) return
            buildShowcase(activity, target, contentTextRes, singleUseId).show(activity)
        }

        /**
         * singleUseId goes to the library's singleUse(), which records per id that the hint was
         * shown, so two calls with the same id show it only once.
         */
        fun buildShowcase(activity: Activity, target: View, contentTextRes: Int, singleUseId: String):
                MaterialShowcaseView {
            return MaterialShowcaseView.Builder(activity)
                    .setTarget(target)
                    .setDismissText(R.string.showcase_got_it)
                    .setContentText(contentTextRes)
                    .setMaskColour(activity.resources.getColor(R.color.color_show_case_view))
                    .setDismissTextColor(activity.resources.getColor(R.color.colorAccent))
                    .setDismissOnTouch(true)
                    .setDismissOnTargetTouch(true)
                    .singleUse(singleUseId)
                    .build()
        }
    }
}
