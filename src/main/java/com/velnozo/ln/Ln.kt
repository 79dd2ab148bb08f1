package com.velnozo.ln

import android.util.Log

/**
 * Small logger over android.util.Log; messages below the set level (android.util.Log priorities) are dropped.
 */
object Ln {
    private const val TAG = "dolphindict"
    /**
     * VERBOSE is the lowest priority, so everything is logged by default.
     */
    private var level = Log.VERBOSE

    @JvmStatic
    fun setLevel(level: Int) {
        this.level = level
    }

    @JvmStatic
    fun d(msg: String?) = log(Log.DEBUG, msg)

    @JvmStatic
    fun i(msg: String?) = log(Log.INFO, msg)

    @JvmStatic
    fun w(msg: String?) = log(Log.WARN, msg)

    @JvmStatic
    fun e(msg: String?) = log(Log.ERROR, msg)

    private fun log(priority: Int, msg: String?) {
        // Log.println rejects a null message, so null is written as the text "null". Example:
        // after setLevel(Log.WARN), only w and e print.
        if (priority >= level) Log.println(priority, TAG, msg ?: "null")
    }
}
