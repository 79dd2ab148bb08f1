/*
 * Links one saved word to a userId, with its own id and createTime.
 */
package com.velnozo.dolphindict.business.objs.net

data class NetUserSavedWord(
        val id: Int,
        val userId: Int,
        val word: String,
        val createTime: Long
)
