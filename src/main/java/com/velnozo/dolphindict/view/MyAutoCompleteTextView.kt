/*
 * An autocomplete field that watches its own text and refills its ArrayAdapter with at most five
 * SuggestionManager results once the input has two or more characters.
 */
package com.velnozo.dolphindict.view

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView

import com.velnozo.dolphindict.helper.SuggestionManager

class MyAutoCompleteTextView(context: Context, attributeSet: AttributeSet)
    :AutoCompleteTextView(context, attributeSet), TextWatcher{
    init {
        threshold = 2
        addTextChangedListener(this)
    }
    override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(cs: CharSequence, start: Int, before: Int, count: Int) {
        val s = cs.toString()
        // This matches the threshold of 2 set above, so shorter input leaves the previous
        // suggestions in the adapter.
        if (s.length < 2) return
        @Suppress("UNCHECKED_CAST")
        val adapter = getAdapter() as? ArrayAdapter<String>
        if (adapter != null) {
            adapter.clear()
            // only the first five suggestions are shown
            for ((index, suggestion) in SuggestionManager.suggest(s).withIndex()){
                if (index <= 4)adapter.add(suggestion)
            }
            adapter.notifyDataSetChanged()
        }
    }
    override fun afterTextChanged(editable: Editable?) {
    }
}
