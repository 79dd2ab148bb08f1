/*
 * Base for the network modules, giving them a shared Gson, Paper books, a device id, query-string
 * building and thin wrappers over NetHelper. The wrappers return an Observable for GET and POST,
 * or the response string directly for the Sync variants. Subclasses such as CommonModule build
 * full URLs with appendQueryParam and send them through these helpers. saveSetting and getCached
 * form a pair over the settings book: keys and values are URL-encoded on write, and values are
 * decoded on read.
 */
package com.velnozo.dolphindict.business.module

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.telephony.TelephonyManager
import com.google.gson.Gson
import com.velnozo.dolphindict.business.http.NetHelper
import com.velnozo.dolphindict.utils.PaperBookNameProvider
import com.velnozo.dolphindict.utils.UniqueIDUtils
import io.paperdb.Book
import io.paperdb.Paper
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.RequestBody
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.Executors

abstract class BaseModule {

    private val gson = Gson()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val executor = Executors.newFixedThreadPool(5)

    private val primaryBookName = PaperBookNameProvider.getUserInfoBookName()
    private val settingsBookName = PaperBookNameProvider.getApiCacheBookName()
    /**
     * Opened from the same book name as UserManager's book.
     */
    private val primaryBook = Paper.book(primaryBookName)
    private val settingsBook = Paper.book(settingsBookName)

    fun getGson(): Gson {
        return gson
    }

    fun getSettingsBook(): Book {
        return settingsBook
    }

    // Tries the IMEI, then ANDROID_ID, then UniqueIDUtils; only a generated random id is stored
    @SuppressLint("MissingPermission", "HardwareIds")
    fun getDeviceId(context: Context): String {
        // A generated id saved by an earlier call wins over every other source.
        var deviceId = Paper.book("Device").read<String>("deviceId")
        if (deviceId != null) {
            return deviceId
        }
        try {
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // Each source below runs only while the id is still null or empty; an exception is
            // printed and the next source is tried.
            deviceId = telephonyManager.deviceId
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            if (deviceId.isNullOrEmpty()) {
                deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            if (deviceId.isNullOrEmpty()) {
                deviceId = UniqueIDUtils(context).getUniqueId()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // IMEI, ANDROID_ID and UniqueIDUtils results are not saved, so they are looked up again on
        // every call until this random path is taken.
        if (deviceId.isNullOrEmpty()) {
            // Yields 32 hex characters once the four hyphens of the UUID text are removed.
            deviceId = UUID.randomUUID().toString().replace("-", "")
            Paper.book("Device").write("deviceId", deviceId)
        }
        return deviceId
    }

    protected fun appendQueryParam(url: String, key: String, value: Any): String {
        val uri = Uri.parse(url)
        val queryParams = uri.queryParameterNames
        // Chooses "?" or "&" by whether the URL already has query parameters, e.g. "a.json"
        // becomes "a.json?k=1" and then "a.json?k=1&m=2"; the value is inserted via its string
        // form without encoding.
        return if (queryParams.isEmpty()) {
            "$url?$key=$value"
        } else {
            "$url&$key=$value"
        }
    }

    protected fun doGet(url: String): Observable<String> {
        // runObRequest takes a body, so GET passes an empty JSON one.
        val body = RequestBody.create(NetHelper.getJsonMediaType(), "")
        return NetHelper.runObRequest(url, body, "GET")
    }

    protected fun doPost(url: String, requestBody: RequestBody): Observable<String> {
        return NetHelper.runObRequest(url, requestBody, "POST")
    }

    protected fun doPost(url: String): Observable<String> {
        val body = RequestBody.create(NetHelper.getJsonMediaType(), "")
        return NetHelper.runObRequest(url, body, "POST")
    }

    protected fun putSync(url: String, requestBody: RequestBody): String {
        // The Sync variants return the response string directly rather than an Observable, so they
        // run on the caller's thread.
        return NetHelper.sendRequest(url, requestBody, "PUT")
    }

    protected fun deleteSync(url: String, requestBody: RequestBody): String {
        return NetHelper.sendRequest(url, requestBody, "DELETE")
    }

    protected fun postSync(url: String, requestBody: RequestBody): String {
        return NetHelper.sendRequest(url, requestBody, "POST")
    }

    protected fun saveSetting(key: String, value: String) {
        // Both parts are URL-encoded, e.g. key "a b" is stored as "a+b"; getCached encodes its key
        // the same way so the two match.
        settingsBook.write(URLEncoder.encode(key), URLEncoder.encode(value))
    }

    protected fun getCached(key: String): Observable<String> {
        return Observable
                .defer {
                    val urlKey = URLEncoder.encode(key)
                    if (settingsBook.exist(urlKey)) {
                        Observable.just(URLDecoder.decode(settingsBook.read(urlKey)))
                    } else {
                        Observable.empty<String>()
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
    }
}
