/*
 * Home screen cover data; only backgroundUrl is var, so it can be replaced after creation.
 */
package com.velnozo.dolphindict.business.objs.ui

data class HomeCover(
        val sentence: String,
        var backgroundUrl: String,
        val updateTime: Long,
        val showSentence: Boolean,
        val sentenceColor: String
)
