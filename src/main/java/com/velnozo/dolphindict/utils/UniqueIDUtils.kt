package com.velnozo.dolphindict.utils

import android.content.Context
import android.os.Build
import java.util.UUID

/**
 * A device id derived from the build's fixed properties and the package name.
 */
class UniqueIDUtils(private val context: Context) {
    fun getUniqueId(): String {
        val seed = Build.BOARD + Build.BRAND + Build.DEVICE + Build.HARDWARE + Build.MANUFACTURER +
                Build.MODEL + Build.PRODUCT + context.packageName
        // A name-based UUID of the seed, so the same properties always give the same 32 hex
        // characters.
        return UUID.nameUUIDFromBytes(seed.toByteArray(Charsets.UTF_8)).toString().replace("-", "")
    }
}
