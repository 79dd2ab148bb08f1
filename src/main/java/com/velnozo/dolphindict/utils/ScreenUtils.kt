/*
 * Holds stateless screen helpers: display width, pixel-to-dp conversion, showing and hiding the
 * soft keyboard through InputMethodManager, immersive full-screen flags and top insets.
 * getContentPaddingTop adds the theme's action bar height to the status bar height from
 * getTopBarMargin.
 */
package com.velnozo.dolphindict.utils

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager

object ScreenUtils {
    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    /**
     * Uses the system display density rather than a context's, and truncates: 100 px at density
     * 3.0 gives 33 dp.
     */
    fun toDp(px: Int): Int = (px / Resources.getSystem().displayMetrics.density).toInt()

    fun hideKeyboard(view: View) {
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun showKeyboard(view: View) {
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    fun focusInput(view: View) {
        // The view takes focus first, since showSoftInput acts on the focused view.
        view.requestFocus()
        showKeyboard(view)
    }

    @Suppress("DEPRECATION")
    fun hideSystemBars(activity: Activity) {
        activity.window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    /** Height of the status bar, which a top bar drawn under it must clear. */
    fun getTopBarMargin(context: Context): Int {
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        // getIdentifier returns 0 when no such dimension exists, so the margin falls back to 0.
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }

    /** Status bar plus action bar height: the space a list under a floating top bar must leave. */
    fun getContentPaddingTop(context: Context): Int {
        val value = TypedValue()
        // If the theme doesn't resolve actionBarSize, the action bar part counts as 0 and only the
        // status bar height remains.
        val actionBar = if (context.theme.resolveAttribute(android.R.attr.actionBarSize, value, true))
            TypedValue.complexToDimensionPixelSize(value.data, context.resources.displayMetrics) else 0
        return getTopBarMargin(context) + actionBar
    }
}
