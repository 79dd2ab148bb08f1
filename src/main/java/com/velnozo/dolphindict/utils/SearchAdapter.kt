package com.velnozo.dolphindict.utils

import android.content.Context
import android.widget.ArrayAdapter
import android.widget.Filter
import com.velnozo.dolphindict.helper.SuggestionManager

/**
 * Suggestion list of the search views: one plain text row per word. The search view filters it
 * with the typed text, which lists the first five words of the suggestion lists that start with it.
 */
class SearchAdapter(context: Context, words: Array<String>) :
        ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, words.toMutableList()) {
    private val suggestions = object : Filter() {
        override fun performFiltering(text: CharSequence?) = FilterResults().apply {
            // Runs off the main thread. Null text is filtered as empty, and at most five words are
            // kept.
            values = SuggestionManager.suggest(text?.toString() ?: "").take(5)
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(text: CharSequence?, results: FilterResults) {
            // Runs on the main thread. Clearing first replaces the previous suggestions instead of
            // appending to them.
            clear()
            addAll(results.values as List<String>)
        }
    }

    /**
     * One Filter for the adapter, so a new filter request cancels earlier ones not yet run.
     */
    override fun getFilter(): Filter = suggestions
}
