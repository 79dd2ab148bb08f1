/*
 * Holds one user's profile as read-only fields; nickname, headIcon, birthday, phoneNumber and
 * email may be null, while sex is a plain Int.
 */
package com.velnozo.dolphindict.business.objs.net

data class NetUserInfo(
        val id: Int,
        val nickname: String?,
        val headIcon: String?,
        val sex: Int,
        val birthday: String?,
        val phoneNumber: String?,
        val email: String?,
        val appShared: Boolean,
        val appDonated: Boolean
)
