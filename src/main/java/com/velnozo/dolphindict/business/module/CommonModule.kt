package com.velnozo.dolphindict.business.module

import android.content.Context
import android.content.pm.PackageManager
import com.velnozo.dolphindict.business.http.NetHelper
import com.velnozo.dolphindict.business.objs.Result
import com.velnozo.dolphindict.business.objs.common.AppUpgrade
import com.velnozo.dolphindict.business.objs.common.Feedback
import com.velnozo.dolphindict.business.objs.common.PayInfo
import com.velnozo.dolphindict.utils.G
import io.reactivex.Observable
import okhttp3.RequestBody

object CommonModule: BaseModule() {

    private val baseUrl = "http://203.0.113.10/common/"

    fun getBaseUrl(): String {
        return baseUrl
    }

    fun sendFeedback(context: Context, email: String? = null, content: String): Observable<Boolean> {
        val url = baseUrl + "feedback.json"
        val feedback = Feedback()
        feedback.content = content
        feedback.addition = getDeviceId2(context)
        feedback.email = email
        if (feedback.email == null) {
            feedback.email = UserModule.getPhoneNumber()
        }
        if (UserModule.isLoggedIn()) {
            feedback.userId = UserModule.getUserId()
        }
        val body = RequestBody.create(NetHelper.JSON, getGson().toJson(feedback))
        return doPost(url, body).flatMap { body ->
            Observable.just(Result.isOk(body))
        }
    }

    @Throws(PackageManager.NameNotFoundException::class)
    fun getAppVersionCode(context: Context): Int {
        val manager = context.packageManager
        val info = manager.getPackageInfo("com.example.dolphindict", 0)
        val code = info.versionCode
        return code
    }

    fun getNewVersion(): Observable<Result<AppUpgrade>> {
        val url = baseUrl + appendQueryParam("getLastAppVersion.json", "package", "com.example.dolphindict")
        return doGet(url)
                .flatMap { body -> Observable.just(G.fromJson(body, AppUpgrade::class.java)) }
    }

    fun notifyPayCallback(args: String, status: Int, payType: Int): Observable<Boolean> {
        val url = baseUrl + "payCallback.json" + appendQueryParam(appendQueryParam(args, "status", status), "payType", payType)
        return doPost(url)
                .flatMap { body -> Observable.just("success".equals(body)) }
    }

    fun getPayInfo(tradeType: Int, offset: Int, limit: Int, orderBy: String): Observable<Result<List<PayInfo>>> {
        val url = baseUrl + appendQueryParam(appendQueryParam(appendQueryParam(appendQueryParam("getPayInfo.json", "tradeType", tradeType), "offset", offset), "limit", limit), "orderBy", orderBy)
        return doGet(url).flatMap { body -> Observable.just(G.fromJsonList(body, PayInfo::class.java)) }
    }

}
