/*
 * Pairs one word with its book and record ids, a Dict entry and its NetTrainWordExample list; only
 * explain and wordPron may be null.
 */
package com.velnozo.dolphindict.business.objs.net

import com.velnozo.dolphindict.business.objs.dict.Dict

data class NetLearnWord(
        val bookId: Int,
        val recordId: Int,
        val word: String,
        val explain: String?,
        val wordPron: String?,
        val from: Int,
        val dict: Dict,
        val examples: List<NetTrainWordExample>
)
