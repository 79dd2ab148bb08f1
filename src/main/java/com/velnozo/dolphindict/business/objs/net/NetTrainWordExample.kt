/*
 * Holds one example sentence for a word; every field is a var, and id defaults to 0 when omitted.
 */
package com.velnozo.dolphindict.business.objs.net

data class NetTrainWordExample(
        var id: Int = 0,
        var word: String,
        var wordInExample: String,
        var example: String,
        var exampleZh: String,
        var createTime: Long
)
