/*
 * Keeps themes as comma-separated strings of primary color, dark primary color, accent color and
 * name, reads fields by position, and stores the chosen string in the Paper book "theme".
 */
package com.velnozo.dolphindict.helper

import io.paperdb.Paper

//66bb6a #338a3e #ff9800 默认
//645cc9 #514ba4 #f727b2 深蓝
class ThemeHelper {
    val themes = arrayListOf(
            "#66bb6a,#338a3e,#ff9800,默认",
            "#645cc9,#514ba4,#f727b2,深蓝"
    )

    /**
     * Each getter splits on commas and indexes the result; a string with fewer than four fields
     * throws.
     */
    fun getPrimaryColor(content: String): String {
        return content.split(",")[0]
    }

    fun getPrimaryDarkColor(content: String): String {
        return content.split(",")[1]
    }

    fun getAccentColor(content: String): String {
        return content.split(",")[2]
    }

    fun getThemeName(content: String): String {
        return content.split(",")[3]
    }

    /**
     * Returns the first theme until setPickedTheme() has stored one.
     */
    fun getPickedTheme(): String {
        return Paper.book("theme").read("picked", themes[0])
    }

    fun setPickedTheme(picked: String) {
        Paper.book("theme").write("picked", picked)
    }
}
