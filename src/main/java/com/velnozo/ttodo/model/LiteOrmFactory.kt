/*
 * Keeps one cascade LiteOrm for dict.db at version 1, built from the context on the first
 * getOrCreateLiteOrm call and reused afterwards.
 */
package com.velnozo.ttodo.model

import android.content.Context

import com.litesuits.orm.LiteOrm
import com.litesuits.orm.db.DataBaseConfig

object LiteOrmFactory {
    private var dbName = "dict.db"
    private var dbVersion = 1
    private var liteOrm: LiteOrm? = null

    fun getOrCreateLiteOrm(context: Context) : LiteOrm {
        if (liteOrm == null){
            val config = DataBaseConfig(context)
            config.dbName = dbName
            config.dbVersion = dbVersion
            config.debugged = true
            liteOrm = LiteOrm.newCascadeInstance(config)
        }
        return liteOrm!!
    }

    fun getLiteOrm(): LiteOrm{
        // The !! throws a NullPointerException unless getOrCreateLiteOrm has already run.
        return liteOrm!!
    }
}
