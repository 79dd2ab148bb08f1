package com.velnozo.dolphindict.utils

import android.content.Context
import android.widget.ArrayAdapter

/**
 * Suggestion list of the search views: one plain text row per word.
 */
class SearchAdapter(context: Context, words: Array<String>) :
        ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, words.toMutableList())
