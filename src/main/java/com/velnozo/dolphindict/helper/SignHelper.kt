/*
 * Signs text by appending Seed.seed() and returning MD5Utils' MD5 string of the result.
 */
package com.velnozo.dolphindict.helper

import com.velnozo.dolphindict.Seed
import com.velnozo.dolphindict.utils.MD5Utils

class SignHelper {
    companion object {
        fun sign(text: String): String {
            return MD5Utils.strToMd5(text + Seed.seed())
        }
    }
}
