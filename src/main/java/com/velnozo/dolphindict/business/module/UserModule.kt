/*
 * Wraps the account endpoints in RxJava Observables: each network call builds its URL or JSON
 * body, parses the reply and, on success, writes credentials, session or profile into the shared
 * userManager, while a failed reply becomes an error carrying the server message. Registration
 * flows into login, and login flows into getUserInfo, so one subscription runs the whole chain.
 * autoLogin later reuses the stored username, password and from to renew the session, which is why
 * login and updatePassword keep the stored credentials current. The plain getters at the end only
 * read back what userManager holds.
 */
package com.velnozo.dolphindict.business.module

import android.text.TextUtils
import com.google.gson.Gson
import com.velnozo.dolphindict.Constants
import com.velnozo.dolphindict.business.http.NetHelper
import com.velnozo.dolphindict.business.manager.UserManager
import com.velnozo.dolphindict.business.objs.LoginResult
import com.velnozo.dolphindict.business.objs.Result
import com.velnozo.dolphindict.business.objs.net.NetUserInfo
import com.velnozo.dolphindict.helper.SignHelper
import com.velnozo.dolphindict.utils.G
import io.reactivex.Observable
import io.reactivex.exceptions.Exceptions
import okhttp3.RequestBody

object UserModule : BaseModule() {
    /**
     * Single store shared by every call here: the network methods write into it and the getters
     * read from it.
     */
    val userManager = UserManager()
    private val baseUrl get() = Constants.address("https://203.0.113.1/user/")

    @Suppress("UNCHECKED_CAST")
    fun register(username: String, password: String): Observable<Boolean> {
        val url = "${baseUrl}register.json"
        // Parameters are chained in a fixed order, starting from an empty string. SignHelper.sign
        // is computed over this string before the sign parameter is appended, so the signature
        // covers username and password but not itself.
        val reqParam = appendQueryParam("", "username", username).let {
            appendQueryParam(it, "password", password)
        }
        // On a successful reply the account is logged in straight away with the same credentials,
        // so the Boolean returned is whatever the login chain emits.
        return NetHelper.runObRequest(url + appendQueryParam(reqParam, "sign", SignHelper.sign(reqParam)), RequestBody.create(NetHelper.getJsonMediaType(), ""), "POST")
                .flatMap { str -> Observable.just(G.fromJson(str, Any::class.java)) }
                .flatMap { result ->
                    if (result.isOk) {
                        login(username, password)
                    } else {
                        // Exceptions.propagate throws, so inside flatMap the server message
                        // reaches subscribers through onError.
                        Exceptions.propagate(Exception(result.msg))
                        Observable.just(false)
                    }
                }
    }

    /**
     * 登录
     */
    fun login(username: String, password: String, from: String = "email"): Observable<Boolean> {
        val url = "${baseUrl}login.json"
        // Same signing scheme as register, with from added last and covered by the signature.
        val reqParam = appendQueryParam("", "username", username).let {
            appendQueryParam(it, "password", password)
        }.let {
            appendQueryParam(it, "from", from)
        }
        return NetHelper.runObRequest(url + appendQueryParam(reqParam, "sign", SignHelper.sign(reqParam)), RequestBody.create(NetHelper.getJsonMediaType(), ""), "POST", false)
                .flatMap { str -> Observable.just(G.fromJson(str, LoginResult::class.java)) }
                .flatMap { result ->
                    if (result.isOk) {
                        // Credentials are kept so autoLogin can log in again later without asking
                        // the user.
                        userManager.saveCredentials(username, password)
                        userManager.saveSession(result.data.userId, result.data.token, result.data.expires, result.data.from, result.data.isBindEmail)
                        Observable.just(true)
                    } else {
                        Exceptions.propagate(Exception(result.msg))
                        Observable.just(false)
                    }
                }
                .flatMap { getUserInfo() }
    }

    /**
     * 自动登录
     */
    fun autoLogin(force: Boolean = false): Observable<Boolean> {
        // With no logged-in user there is nothing to renew, so this reports success rather than
        // failure.
        if (!userManager.isLoggedIn()) {
            return Observable.just(true)
        }
        // A missing expiry is also treated as nothing to renew. Otherwise expires is compared with
        // System.currentTimeMillis in milliseconds. For example, 20 minutes ahead leaves 1,200,000
        // ms, above the 900,000 ms limit, so the call returns at once. At 10 minutes ahead it
        // falls through and logs in again, and force skips the check entirely.
        val expires = userManager.getExpires()?: return Observable.just(true)
        // 剩余有效期超过15分钟时不重新登录
        if (!force && expires - System.currentTimeMillis() > 1000 * 60 * 15) {
            return Observable.just(true)
        }

        val url = "${baseUrl}login.json"
        // Credentials come from the store, filled by login or updatePassword, and are signed the
        // same way as in login.
        val reqParam = appendQueryParam("", "username", userManager.getUsername()).let {
            appendQueryParam(it, "password", userManager.getPassword())
        }.let {
            appendQueryParam(it, "from", userManager.getFrom())
        }
        return NetHelper.runObRequest(url + appendQueryParam(reqParam, "sign", SignHelper.sign(reqParam)), RequestBody.create(NetHelper.getJsonMediaType(), ""), "POST", false)
                .flatMap { str -> Observable.just(G.fromJson(str, LoginResult::class.java)) }
                .flatMap { result ->
                    if (result.isOk) {
                        // Only the session is refreshed here. Stored credentials stay unchanged
                        // and, unlike login, no profile fetch follows.
                        userManager.saveSession(result.data.userId, result.data.token, result.data.expires, result.data.from, result.data.isBindEmail)
                        Observable.just(true)
                    } else {
                        Exceptions.propagate(Exception(result.msg))
                        Observable.just(false)
                    }
                }
    }

    @Suppress("UNCHECKED_CAST")
    fun saveUserInfo(headIcon: String?, nickname: String, sex: Int, birthday: String, phoneNumber: String, email: String): Observable<Boolean> {
        val url = "${baseUrl}updateUserInfo.json"
        // Empty fields are left out of the body entirely. sex is always included, so 0 is sent as
        // "0".
        val param = HashMap<String, String>()
        if (!TextUtils.isEmpty(headIcon)) {
            param.put("headIcon", headIcon!!)
        }
        if (!TextUtils.isEmpty(nickname)) {
            param.put("nickname", nickname)
        }
        param.put("sex", sex.toString())
        if (!TextUtils.isEmpty(birthday)) {
            param.put("birthday", birthday)
        }
        if (!TextUtils.isEmpty(phoneNumber)) {
            param.put("phoneNumber", phoneNumber)
        }
        if (!TextUtils.isEmpty(email)) {
            param.put("email", email)
        }
        // The map is serialised as a single flat JSON object.
        val request = RequestBody.create(NetHelper.getJsonMediaType(), Gson().toJson(param))
        return doPost(url, request)
                .flatMap { str -> Observable.just(G.fromJson(str, LoginResult::class.java)) }
                .flatMap { result ->
                    if (result.isOk) {
                        // On success the profile is read back from the server, so the stored copy
                        // reflects what was saved.
                        getUserInfo()
                    } else {
                        Exceptions.propagate(Exception(result.msg))
                        Observable.just(false)
                    }
                }
    }

    fun updateUserInfoShared(): Observable<Boolean> {
        // Sends shared=true as a query parameter, and Result.isOk reduces the reply to a Boolean.
        return doPost(baseUrl + appendQueryParam("updateUserInfoShared.json", "shared", true))
                .flatMap { result -> Observable.just(Result.isOk(result)) }
    }

    /**
     * 获取用户当前信息
     */
    fun getUserInfo(): Observable<Boolean> {
        return doGet("${baseUrl}getUserInfo.json")
                .flatMap { str -> Observable.just(G.fromJson(str, NetUserInfo::class.java)) }
                .flatMap { result ->
                    if (result.isOk) {
                        val user = result.data
                        // Overwrites the stored profile with all eight fields from the reply.
                        userManager.saveProfile(
                                user.headIcon,
                                user.nickname,
                                user.sex,
                                user.birthday,
                                user.phoneNumber,
                                user.email,
                                user.appShared,
                                user.appDonated)
                        Observable.just(true)
                    } else {
                        Exceptions.propagate(Exception(result.msg))
                        Observable.just(false)
                    }
                }
    }

    fun updatePassword(oldPassword: String, newPassword: String): Observable<Result<String>> {
        // All four values travel in the query string; username and from are taken from the store,
        // not from arguments.
        val url = appendQueryParam("${baseUrl}updatePassword.json", "username", getUsername()).let {
            appendQueryParam(it, "oldPassword", oldPassword)
        }.let {
            appendQueryParam(it, "newPassword", newPassword)
        }.let {
            appendQueryParam(it, "from", getFrom())
        }
        // The parsed Result is passed through unchanged for the caller to inspect. Only when it is
        // ok does the stored password become newPassword, so later autoLogin calls use the new
        // one.
        return doPost(url)
                .flatMap { str -> Observable.just(G.fromJson(str, String::class.java)) }
                .doOnNext { if (it.isOk) userManager.saveCredentials(getUsername(), newPassword) }
    }

    fun logout() {
        userManager.close()
    }

    fun isLoggedIn(): Boolean {
        return userManager.isLoggedIn()
    }

    fun getUserId(): Int {
        return userManager.getUserId()
    }

    fun getToken(): String {
        return userManager.getToken()
    }

    fun getNickname(): String {
        return userManager.getNickname()
    }

    fun getSex(): Int {
        return userManager.getSex()
    }

    fun getBirthday(): String {
        return userManager.getBirthday()
    }

    fun getPhoneNumber(): String {
        return userManager.getPhoneNumber()
    }

    fun getUsername(): String {
        return userManager.getUsername()
    }

    fun getFrom(): String {
        return userManager.getFrom()
    }

    fun getHeadIcon(): String {
        // A null head icon is returned as an empty string, so callers always get a non-null value.
        return userManager.getHeadIcon() ?: ""
    }

    fun isBindEmail(): Boolean {
        return userManager.isBindEmail()
    }

    fun isAppShared(): Boolean {
         return userManager.isShared()
    }
}
