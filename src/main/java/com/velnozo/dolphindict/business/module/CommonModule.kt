package com.velnozo.dolphindict.business.module

import android.content.Context
import android.content.pm.PackageManager
import com.velnozo.dolphindict.Constants
import com.velnozo.dolphindict.business.http.NetHelper
import com.velnozo.dolphindict.business.objs.Result
import com.velnozo.dolphindict.business.objs.common.AppUpgrade
import com.velnozo.dolphindict.business.objs.common.Feedback
import com.velnozo.dolphindict.business.objs.common.PayInfo
import com.velnozo.dolphindict.utils.G
import io.reactivex.Observable
import okhttp3.RequestBody

/**
 * Singleton module for the shared endpoints: feedback, app upgrade checks, payment callbacks and
 * payment history. Each method appends an endpoint path and query to getBaseUrl, sends it through
 * the BaseModule helpers and maps the response body to a Boolean or a parsed Result. Feedback
 * draws its contact details and user id from UserModule.
 */
object CommonModule: BaseModule() {

    private val baseUrl = "https://203.0.113.10/common/"

    fun getBaseUrl(): String {
        return Constants.address(baseUrl)
    }

    fun sendFeedback(context: Context, email: String? = null, content: String): Observable<Boolean> {
        val url = getBaseUrl() + "feedback.json"
        val feedback = Feedback()
        feedback.content = content
        // The device id travels in the addition field.
        feedback.addition = getDeviceId(context)
        feedback.email = email
        if (feedback.email == null) {
            // With no email given, the stored phone number becomes the contact, and a user id is
            // attached only when logged in.
            feedback.email = UserModule.getPhoneNumber()
        }
        if (UserModule.isLoggedIn()) {
            feedback.userId = UserModule.getUserId()
        }
        val body = RequestBody.create(NetHelper.getJsonMediaType(), getGson().toJson(feedback))
        // A refused or failed send is an error, so callers never report it as sent.
        return doPost(url, body).flatMap { response ->
            if (Result.isOk(response)) Observable.just(true) else Observable.error(Exception(response))
        }
    }

    @Throws(PackageManager.NameNotFoundException::class)
    fun getAppVersionCode(context: Context): Int {
        val manager = context.packageManager
        val info = manager.getPackageInfo(context.packageName, 0)
        return info.versionCode
    }

    fun getNewVersion(): Observable<Result<AppUpgrade>> {
        // Produces base + "getLastAppVersion.json?package=com.example.dolphindict".
        val url = getBaseUrl() + appendQueryParam("getLastAppVersion.json", "package", "com.example.dolphindict")
        return doGet(url)
                .flatMap { body -> Observable.just(G.fromJson(body, AppUpgrade::class.java)) }
    }

    fun notifyPayCallback(args: String, status: Int, payType: Int): Observable<Boolean> {
        // args goes straight after "payCallback.json", e.g. args "?id=7", status 1, payType 2
        // gives "payCallback.json?id=7&status=1&payType=2"; only a body of exactly "success" emits
        // true.
        val url = getBaseUrl() + "payCallback.json" + appendQueryParam(appendQueryParam(args, "status", status), "payType", payType)
        return doPost(url)
                .flatMap { body -> if ("success" == body) Observable.just(true) else Observable.error(Exception(body)) }
    }

    fun getPayInfo(tradeType: Int, offset: Int, limit: Int, orderBy: String): Observable<Result<List<PayInfo>>> {
        // E.g. tradeType 1, offset 0, limit 20, orderBy "time" gives
        // "getPayInfo.json?tradeType=1&offset=0&limit=20&orderBy=time"; orderBy is not encoded.
        val url = getBaseUrl() + appendQueryParam(appendQueryParam(appendQueryParam(appendQueryParam("getPayInfo.json", "tradeType", tradeType), "offset", offset), "limit", limit), "orderBy", orderBy)
        return doGet(url).flatMap { body -> Observable.just(G.fromJsonList(body, PayInfo::class.java)) }
    }

}
