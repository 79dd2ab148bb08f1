/*
 * A text view that switches on each click between showing its stored text plainly and shading
 * everything after the prefix. setHiddenText only stores the string, and nothing is displayed
 * until showText or hideText sets the text. The hidden flag starts true, so the first click calls
 * showText.
 */
package com.velnozo.dolphindict.view

import android.content.Context
import android.text.SpannableString
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.widget.TextView

import com.velnozo.dolphindict.R

class HiddenTextView(context: Context, attributeSet: AttributeSet): TextView(context, attributeSet){
    val prefix = "【中】"

    var hidden = true
    var hiddenText = ""

    fun setHiddenText(text: CharSequence){
        this.hiddenText = text.toString()
    }

    fun showText(){
        text = hiddenText
        hidden = false
    }

    init {
        setOnClickListener {
            if(hidden)showText()
            else hideText()
        }
    }

    fun hideText() {
        val span = SpannableString(hiddenText)
        // The span starts after the prefix, so the prefix stays readable while the rest is shaded;
        // text no longer than the prefix is left unshaded.
        val start = Math.min(prefix.length, hiddenText.length)
        span.setSpan(BackgroundColorSpan(resources.getColor(R.color.color_text_lighter)), start, hiddenText.length, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE)
        // The foreground uses the same colour as the background span, so the shaded characters
        // blend into it and cannot be read.
        span.setSpan(ForegroundColorSpan(resources.getColor(R.color.color_text_lighter)), start, hiddenText.length, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE)
        text = span
        hidden = true
    }
}
