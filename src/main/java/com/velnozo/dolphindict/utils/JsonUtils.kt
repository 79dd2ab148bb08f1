package com.velnozo.dolphindict.utils

import com.velnozo.dolphindict.business.objs.Result

/**
 * Same contract as G, kept for the modules that name it.
 */
object JsonUtils {
    /**
     * Both helpers delegate to G, so parsing can't drift between them.
     */
    fun <T> fromJson(json: String, cls: Class<T>): Result<T> = G.fromJson(json, cls)

    fun <T> fromJsonList(json: String, cls: Class<T>): Result<List<T>> = G.fromJsonList(json, cls)
}
