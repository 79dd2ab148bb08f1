/*
 * Holds the values one login returns; every field is a read-only val.
 */
package com.velnozo.dolphindict.business.objs

data class LoginResult(val userId: Int, val token: String, val expires: Long, val from: String, val isBindEmail: Boolean)
