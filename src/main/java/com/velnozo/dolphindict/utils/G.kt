/*
 * Converts JSON to and from the Result envelope with one shared Gson instance. It builds the
 * parameterized Result<T> or Result<List<T>> type at run time, because a generic class argument
 * alone is erased.
 */
package com.velnozo.dolphindict.utils

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.velnozo.dolphindict.business.objs.Result

/**
 * Gson helpers for the server's {code, msg, data} envelope.
 */
object G {
    private val gson = Gson()

    @JvmStatic
    fun <T> fromJson(json: String, cls: Class<T>): Result<T> {
        return gson.fromJson(json, TypeToken.getParameterized(Result::class.java, cls).type)
    }

    @JvmStatic
    fun <T> fromJsonList(json: String, cls: Class<T>): Result<List<T>> {
        val listType = TypeToken.getParameterized(List::class.java, cls).type
        return gson.fromJson(json, TypeToken.getParameterized(Result::class.java, listType).type)
    }

    @JvmStatic
    fun toJson(obj: Any?): String {
        return gson.toJson(obj)
    }
}
