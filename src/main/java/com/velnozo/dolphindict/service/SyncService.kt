/*
 * IntentService that runs SyncModule's sync on its worker thread when started through start.
 * Exceptions are printed and dropped, so the service finishes normally either way.
 */
package com.velnozo.dolphindict.service

import android.app.IntentService
import android.content.Context
import android.content.Intent

import com.velnozo.dolphindict.business.module.SyncModule

class SyncService: IntentService("SYNC") {
    private val timeout = 5000

    companion object {
        fun start(context: Context) {
            context.startService(Intent(context, SyncService::class.java))
        }
    }

    override fun onHandleIntent(intent: Intent?) {
        try {
            SyncModule.getInstance().sync()
        }catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
