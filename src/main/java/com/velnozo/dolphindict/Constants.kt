package com.velnozo.dolphindict

import android.content.Context
import com.velnozo.dolphindict.utils.MD5Utils

class Constants {

    companion object {
        /** With the system property "dolphindict.server" set, every address the code names goes to that server instead, path kept. */
        @JvmStatic
        fun address(url: String): String {
            val server = System.getProperty("dolphindict.server") ?: return url
            return url.replaceFirst(Regex("^[a-z]+://[^/]+(?:/(?=/))*"), server.trimEnd('/'))
        }

        fun getAudioPath(context: Context): String {
            return context.cacheDir.absolutePath + "/XunFei/audio/"
        }

        fun hashUsername(username: String): String {
            // The seed goes after the username; putting it first, or dropping it, changes every
            // digest.
            return MD5Utils.strToMd5(username + Seed.seed())
        }
    }
}
