package com.velnozo.dolphindict.business.objs.ui

/** The page dictionary's answer for a word; entities is null when the word has no entry. */
data class Page(var word: String, val entities: List<Entity>?)
