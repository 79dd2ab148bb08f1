package com.velnozo.dolphindict

import android.content.Context
import com.velnozo.dolphindict.utils.MD5Utils

class Constants {

    companion object {
        fun getAudioPath(context: Context): String {
            val path = context.cacheDir.absolutePath + "/XunFei/audio/"
            return path
        }

        fun hashUsername(username: String): String {
            // The seed goes after the username; putting it first, or dropping it, changes every
            // digest.
            return MD5Utils.strToMd5(username + Seed.seed())
        }
    }
}
