/*
 * Turns every run of ASCII letters in the text into a link drawn in the view's default text
 * colour, so the links look like plain text. Tapping one starts a word search for it.
 */
package com.velnozo.dolphindict.view.autolink

import android.content.Context
import android.util.AttributeSet

import com.velnozo.dolphindict.controller.dict.WordBDetailActivity

class AutoLinkAllWordTextView(context: Context, attributeSet: AttributeSet): AutoLinkTextView(context, attributeSet){
    init {
        setCustomRegex("[a-zA-Z]+")
        addAutoLinkMode(AutoLinkMode.MODE_CUSTOM)
        setCustomModeColor(textColors.defaultColor)
        setAutoLinkOnClickListener(object : AutoLinkOnClickListener{
            override fun onAutoLinkClick(mode: AutoLinkMode, s: String) {
                WordBDetailActivity.startSearch(context, s)
            }
        })
    }
}
