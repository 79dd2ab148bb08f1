/*
 * Renders gloss and etymology HTML into styled text with the one-argument Html.fromHtml.
 */
package com.velnozo.dolphindict.view.autolink

import android.text.Html

object ParseToHtml {
    @Suppress("DEPRECATION")
    fun parseGloss(gloss: String): CharSequence = Html.fromHtml(gloss)

    @Suppress("DEPRECATION")
    fun parseEtymology(etymology: String): CharSequence = Html.fromHtml(etymology)
}
