package com.velnozo.dolphindict.helper

import org.trie4j.patricia.PatriciaTrie

object SuggestionManager {
    private const val popularWordsFile = "popular.txt"
    private const val englishWordsFile = "10000-english.txt"
    private val trie = PatriciaTrie()

    /**
     * The query is lowercased before the prefix lookup, so suggestions are matched without regard
     * to case.
     */
    fun suggest(word: String): Iterable<String> {
        return trie.predictiveSearch(word.toLowerCase())
    }
}
