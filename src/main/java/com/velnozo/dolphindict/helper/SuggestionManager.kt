/*
 * Offers word completions from a trie built from two asset word lists.
 */
package com.velnozo.dolphindict.helper

import com.velnozo.dolphindict.MApplication
import org.trie4j.patricia.PatriciaTrie

object SuggestionManager {
    private const val popularWordsFile = "popular.txt"
    private const val englishWordsFile = "10000-english.txt"
    // Filled on first use from the two word lists in assets, one word per line.
    private val trie by lazy {
        PatriciaTrie().apply {
            listOf(popularWordsFile, englishWordsFile).forEach { file ->
                MApplication.instance.assets.open(file).bufferedReader().useLines { lines ->
                    lines.map { it.trim().toLowerCase() }.filter { it.isNotEmpty() }.forEach { insert(it) }
                }
            }
        }
    }

    /**
     * The first call builds the trie on the calling thread. The input is lowercased to match the
     * stored words, and every word starting with it is returned; for example, "Ab" yields the
     * words beginning with "ab".
     */
    fun suggest(word: String): Iterable<String> {
        return trie.predictiveSearch(word.toLowerCase())
    }
}
