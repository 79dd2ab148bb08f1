package com.velnozo.dolphindict.business.objs.common

/** A word the user has learned: weight 0..10 (lower is better known), updateTime = last learnt (epoch ms). */
data class TrainNewUserLearnWithWord(val word: String, val weight: Float, val updateTime: Long)
