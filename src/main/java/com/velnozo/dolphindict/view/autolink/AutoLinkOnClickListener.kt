/*
 * Receives the mode and exact text of a tapped link.
 */
package com.velnozo.dolphindict.view.autolink

interface AutoLinkOnClickListener {
    fun onAutoLinkClick(mode: AutoLinkMode, matchedText: String)
}
