/*
 * Sends the app's HTTP calls and file downloads through OkHttp, building a fresh client for each
 * call. sendRequest adds userId and token headers from UserManager and tries DesHelper.decrypt on
 * the reply, falling back to the raw text. Any failure comes back as a code-477 Result JSON string
 * instead of an exception. runObRequest wraps sendRequest in an Observable that can log in first
 * and, on a token error in the reply, starts a forced re-login. downloadFileSync streams a
 * response body into a file, and downloadFile defers that call until subscription.
 */
package com.velnozo.dolphindict.business.http

import android.accounts.NetworkErrorException
import android.os.SystemClock

import com.google.gson.Gson
import com.velnozo.dolphindict.MApplication
import com.velnozo.dolphindict.business.manager.UserManager
import com.velnozo.dolphindict.business.module.UserModule
import com.velnozo.dolphindict.business.objs.Result
import com.velnozo.dolphindict.helper.DesHelper
import com.velnozo.dolphindict.utils.G
import com.velnozo.ln.Ln

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.exceptions.Exceptions
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.FileOutputStream
import java.util.Random
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

/* ktlint-disable */
object NetHelper {
    private val jsonMediaType = MediaType.parse("application/json; charset=utf-8")!!
    private val cacheDir = File(MApplication.instance.cacheDir.absolutePath + "/okhttp/")
    private const val cacheSize: Long = 1024 * 1024 * 500
    /**
     * Applied to the connect, read and write timeouts in newHttpClient.
     */
    private const val timeoutSeconds: Long = 60
    private val userManager: UserManager = UserManager()


    fun getJsonMediaType(): MediaType {
        return jsonMediaType
    }

    /**
     * Each call builds a new client with only the timeouts set, so no connection pool or cache is
     * shared between requests.
     */
    fun newHttpClient(): OkHttpClient {
        return OkHttpClient.Builder()
                .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .writeTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .build()
    }

    private fun newRequestBuilder(): Request.Builder {
        return Request.Builder()
    }

    fun downloadFile(url: String, file: File): Observable<File> {
        return Observable.defer(object : Callable<Observable<File>> {
            override fun call(): Observable<File> {
                // The download runs when subscribed, not when downloadFile is called. No scheduler
                // is set here, so it blocks the subscribing thread.
                return Observable.just(downloadFileSync(url, file)!!)
            }
        })
    }

    fun downloadFileSync(url: String, file: File): File? {
        // 发请求，报时，打印时间，报错等等
        val start = SystemClock.elapsedRealtime()
        // A random tag, 0 to Int.MAX_VALUE - 1, that pairs this download's log lines with its
        // response line.
        val hashCode = Random().nextInt(Int.MAX_VALUE)
        Ln.i("DOWNLOAD_URL[" + hashCode + "]:" + url)
        val okHttpClient = newHttpClient()
        val request = newRequestBuilder()
                .url(url)
                .addHeader("Content-Type", "application/json")
                .build()
        try {
            val response = okHttpClient.newCall(request).execute()
            if (response.code() != 200) {
                // Exceptions.propagate throws here, wrapping checked exceptions in a
                // RuntimeException. The catch below then prints it and throws again, so a non-200
                // reply ends in an error.
                Exceptions.propagate(NetworkErrorException("Response code is not ok: " + response.code() + "[" + "URL:" + url + "]"))
                return null
            } else {
                val inStream = response.body()!!.byteStream()
                // Opening the stream truncates any existing file.
                val fos = FileOutputStream(file)
                try {
                    // Copies in 1 KiB chunks until read returns -1 at end of stream.
                    val buf = ByteArray(1024)
                    var ch = inStream.read(buf)
                    while (ch != -1) {
                        fos.write(buf, 0, ch)
                        ch = inStream.read(buf)
                    }
                } finally {
                    // Both streams are closed even when the copy fails, and the file keeps
                    // whatever bytes were already written.
                    fos.close()
                    inStream.close()
                }
                val end = SystemClock.elapsedRealtime()
                val timeCost = end - start
                // The log level follows the elapsed time: under 1000 ms is info, 1000–2999 ms is
                // warn, and 3000 ms or more is error. For example, 2500 ms logs a warning.
                if (timeCost < 1000) {
                    Ln.i("DOWNLOAD_RESPONSE[" + hashCode + "][" + timeCost + "MS]:" + response.code())
                } else if (timeCost < 3000) {
                    Ln.w("DOWNLOAD_RESPONSE[" + hashCode + "][" + timeCost + "MS]:" + response.code())
                } else {
                    Ln.e("DOWNLOAD_RESPONSE[" + hashCode + "][" + timeCost + "MS]:" + response.code())
                }
                return file
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Exceptions.propagate(e)
            return null
        }
    }

    fun sendRequest(baseUrl: String, requestBody: RequestBody, type: String): String {
        return try {
            val start = SystemClock.elapsedRealtime()
            val hashCode = Random().nextInt(Int.MAX_VALUE)
            // The token itself is masked in this log line.
            Ln.i("REQUEST->" + type + "_URL[" + hashCode + "]:" + baseUrl + ",id=" + userManager.getUserId() + ",token=***")
            val body = Gson().toJson(requestBody)
            // Skips the body log when Gson's serialization is blank or the literal "null".
            if (!body.isBlank() && body != "null") {
                Ln.i("REQUEST->" + type + "_BODY[" + hashCode + "]:" + body)
            }
            val okHttpClient = newHttpClient()
            val requestBuilder = newRequestBuilder()
            // The method is matched case-insensitively and any unknown type falls back to POST.
            // GET sends no body.
            when (type.toUpperCase()) {
                "GET" ->
                    requestBuilder.get()
                "POST" ->
                    requestBuilder.post(requestBody)
                "PUT" ->
                    requestBuilder.put(requestBody)
                "DELETE" ->
                    requestBuilder.delete(requestBody)
                else ->
                    requestBuilder.post(requestBody)
            }
            val response = okHttpClient.newCall(requestBuilder
                    .url(baseUrl)
                    .addHeader("userId", userManager.getUserId().toString())
                    .addHeader("token", userManager.getToken())
                    .build()).execute()
            // This throw is caught below and turned into the 477 result string.
            if (response.code() != 200) {
                throw NetworkErrorException(response.code().toString() + " " + response.message())
            } else {
                val rawBody = response.body()
                val content = rawBody?.string()
                // If decryption throws, the raw text is used unchanged, so plain responses still
                // pass through.
                val decoded = try {
                    DesHelper.decrypt(content)
                } catch (e: Exception) {
                    e.printStackTrace()
                    content
                }
                val end = SystemClock.elapsedRealtime()
                val timeCost = end - start
                Ln.i("RESPONSE_ORIGIN->" + type + "[" + hashCode + "][" + timeCost + "MS]:" + content)
                if (timeCost < 1000) {
                    Ln.i("RESPONSE->" + type + "[" + hashCode + "][" + timeCost + "MS]:" + decoded)
                } else if (timeCost < 3000) {
                    Ln.w("RESPONSE->" + type + "[" + hashCode + "][" + timeCost + "MS]:" + decoded)
                } else {
                    Ln.e("RESPONSE->" + type + "[" + hashCode + "][" + timeCost + "MS]:" + decoded)
                }
                // A null here throws, and that is also caught and returned as a 477 result.
                decoded!!
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Every exception, whether network, status or decoding, ends here, so callers always
            // get a JSON string back and never an exception.
            val result = Result<Any>()
            result.code = 477
            result.msg = e.localizedMessage
            G.toJson(result)
        }

    }

    /**
     *  执行请求：auto 为 true 时先自动登录再请求；isLogin 为 true 时发现登录过期会强制重新登录
     */
    fun runObRequest(url: String, requestBody: RequestBody, type: String, auto: Boolean = true, isLogin: Boolean = false): Observable<String> {
        // With auto, the request waits for autoLogin, then recurses with auto=false and
        // isLogin=true. That inner call supplies the io/main scheduling and the token check below.
        return if (auto) {
            UserModule.autoLogin()
                    .flatMap { runObRequest(url, requestBody, type, false, true) }
        } else Observable.defer(object : Callable<Observable<String>> {
            override fun call(): Observable<String> {
                // Deferring makes sendRequest run at subscription, on the io thread chosen below.
                return Observable.just(sendRequest(url, requestBody, type))
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(Consumer { result ->
                    // 登录过期判断
                    if (isLogin && result != null && (result.contains("Token is wrong") || result.contains("Token is expires"))) {
                        Ln.i("Token 过期，开始重新登录")
                        // The forced login is fire-and-forget, and its errors are only printed.
                        // The current reply, with its token error, is still emitted unchanged and
                        // the request is not retried.
                        UserModule.autoLogin(force = true)
                                .subscribe(Consumer { },
                                        Consumer { it.printStackTrace() })
                    }
                })
    }
}
/* ktlint-enable */
