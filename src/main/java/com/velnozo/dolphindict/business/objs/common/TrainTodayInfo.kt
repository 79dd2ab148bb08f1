package com.velnozo.dolphindict.business.objs.common

/** One day's learning figures; learnedTimeLong is in milliseconds. */
data class TrainTodayInfo(
        val createDate: Long,
        var learnedNewWord: Int,
        var learnedOldWord: Int,
        var learnedTimeLong: Long,
        var correctWord: Int
)
