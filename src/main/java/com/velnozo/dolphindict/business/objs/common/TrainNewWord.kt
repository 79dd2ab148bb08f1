package com.velnozo.dolphindict.business.objs.common

/** A word of a plan's word list with its short explanation. */
data class TrainNewWord(val word: String?, val explain: String?)
