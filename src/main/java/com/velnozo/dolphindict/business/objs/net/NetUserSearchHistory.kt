/*
 * Immutable record of one user's searched word, with a search count and two timestamps.
 */
package com.velnozo.dolphindict.business.objs.net

data class NetUserSearchHistory(
        val id: Int,
        val userId: Int,
        val word: String,
        val searchTimes: Int,
        val createTime: Long,
        val updateTime: Long
)
