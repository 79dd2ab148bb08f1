/*
 * Caches audio files under cacheDir/audio, named from their URL. cache hands an existing non-empty
 * file to callback at once. Otherwise it downloads through NetHelper on an io thread and delivers
 * the file or the error text on the main thread.
 */
package com.velnozo.dolphindict.helper

import android.content.Context
import android.webkit.URLUtil

import com.velnozo.dolphindict.business.http.NetHelper

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.io.File

class WavFileCacheHelper(private val context: Context) {
    private val cacheDir = File(context.cacheDir, "audio")

    fun cache(url: String, callback: (File) -> Unit, error: (String) -> Unit) {
        val filename = resolveFileName(url)
        val file = File(cacheDir, filename)
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }

        // A zero-length file counts as missing, so an empty leftover is downloaded again.
        if (file.exists() && file.length() > 0) {
            callback(file)
        } else {
            NetHelper.downloadFile(url, file)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe (Consumer {
                        callback(it)
                    }, Consumer {
                        error(it.toString())
                    })
        }
    }


    fun resolveFileName(url: String): String {
        // guessFileName takes the URL's last path segment, e.g. ".../word.wav" gives "word.wav"; a
        // blank result falls back to the URL's hash code, like "-1234.wav".
        val filename = URLUtil.guessFileName(url, "", "audio/wav")
        return if (filename == null || filename.isBlank()) {
            "${url.hashCode()}.wav"
        }else {
            filename
        }
    }
}
