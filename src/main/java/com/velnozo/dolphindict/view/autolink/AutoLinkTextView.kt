/*
 * Builds clickable spans only inside setText. The regex, mode, color and listener must therefore
 * be set before the text, and text set earlier is not relinked. Each match gets its own
 * ClickableSpan, painted in the custom color without underline, that reports the match.
 * addAutoLinkMode also installs LinkMovementMethod so that taps reach the spans.
 */
package com.velnozo.dolphindict.view.autolink

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

/**
 * A TextView whose text, on every setText, gets a link for each match of the custom regex; a tap
 * on a link reports the matched text to the listener.
 */
open class AutoLinkTextView(context: Context, attributeSet: AttributeSet) : TextView(context, attributeSet) {
    // Nullable because TextView's constructor already calls setText before these are assigned.
    private var customRegex: Regex? = null
    private var modes: MutableSet<AutoLinkMode>? = null
    private var customModeColor = 0
    private var listener: AutoLinkOnClickListener? = null

    fun setCustomRegex(regex: String) {
        customRegex = Regex(regex)
    }

    fun addAutoLinkMode(vararg mode: AutoLinkMode) {
        (modes ?: mutableSetOf<AutoLinkMode>().also { modes = it }).addAll(mode)
        movementMethod = LinkMovementMethod.getInstance()
    }

    fun setCustomModeColor(color: Int) {
        customModeColor = color
    }

    fun setAutoLinkOnClickListener(listener: AutoLinkOnClickListener) {
        this.listener = listener
    }

    override fun setText(text: CharSequence?, type: BufferType?) {
        val regex = customRegex
        // Text passes through unchanged unless it is non-empty, a regex is set and MODE_CUSTOM was
        // added.
        if (text.isNullOrEmpty() || regex == null || modes?.contains(AutoLinkMode.MODE_CUSTOM) != true) {
            super.setText(text, type)
            return
        }
        val spannable = SpannableString(text)
        // Span ends are exclusive, hence range.last + 1: a match over 3..6 covers 3 to 7.
        regex.findAll(text).forEach { match ->
            spannable.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    // The listener is read at tap time, so one set after setText still receives
                    // clicks.
                    listener?.onAutoLinkClick(AutoLinkMode.MODE_CUSTOM, match.value)
                }

                override fun updateDrawState(ds: TextPaint) {
                    ds.color = customModeColor
                    ds.isUnderlineText = false
                }
            }, match.range.first, match.range.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        super.setText(spannable, BufferType.SPANNABLE)
    }
}
