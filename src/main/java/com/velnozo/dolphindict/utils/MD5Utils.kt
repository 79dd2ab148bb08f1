package com.velnozo.dolphindict.utils

import java.security.MessageDigest

object MD5Utils {
    /** Lowercase hex MD5 of the UTF-8 bytes. */
    @JvmStatic
    fun strToMd5(text: String): String {
        // %02x writes each byte as two hex digits, so the result is always 32 characters.
        return MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
    }
}
