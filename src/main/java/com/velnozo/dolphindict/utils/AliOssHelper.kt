/*
 * Uploads local image files to an Alibaba Cloud OSS bucket using temporary STS credentials fetched
 * from a backend endpoint. getSTS fetches the credentials, and initOss or uploadImage use them to
 * build the shared ossClient and store their expiration string. Both fields are replaced on every
 * refresh. uploadImage checks isCredentialExpired first and refreshes before calling
 * doUploadImage, so doUploadImage only runs once ossClient has been set. doUploadImage stores the
 * file under a random key with a detected content type and reports progress, the result URL or an
 * error through the caller's lambdas.
 */
package com.velnozo.dolphindict.utils

import android.media.MediaMetadataRetriever
import android.os.Handler
import android.text.TextUtils
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.common.OSSLog
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.model.ObjectMetadata
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.velnozo.dolphindict.Constants
import com.velnozo.dolphindict.MApplication
import com.velnozo.dolphindict.business.http.NetHelper
import com.velnozo.dolphindict.business.objs.common.OSSObj
import com.velnozo.ln.Ln
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import okhttp3.RequestBody

object AliOssHelper {

    /**
     * Null until the first successful STS response arrives; doUploadImage dereferences it with !!,
     * so it must not run before then.
     */
    private var ossClient: OSSClient? = null
    /**
     * Raw Expiration string from the last STS response; while it is empty, isCredentialExpired
     * reports true, which forces a refresh.
     */
    private var expiration: String = ""
    /**
     * Created without a Looper argument, so it binds to the looper of the thread that first
     * touches this object; upload outcomes are posted through it.
     */
    private val mainHandler = Handler()

    /**
     * Fetches credentials eagerly. A failure is only logged, leaving ossClient null and expiration
     * empty, so the next uploadImage call retries the fetch.
     */
    fun initOss() {
        OSSLog.enableLog()
        getSTS({
            expiration = it.Expiration
            val credentialProvider = OSSStsTokenCredentialProvider(it.AccessKeyId, it.AccessKeySecret, it.SecurityToken)
            ossClient = OSSClient(MApplication.instance, Constants.address("http://oss-cn-qingdao.aliyuncs.com"), credentialProvider)
        }, {
            Ln.d(it)
        })
    }

    /**
     * 判断授权过期
     */
    fun isCredentialExpired(): Boolean {
        if (TextUtils.isEmpty(expiration)) {
            return true
        }
        val sd = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault())
        sd.timeZone = TimeZone.getTimeZone("UTC")
        // Expects an ISO-8601 UTC string with a literal Z. For example, a token ending 30 s from
        // now gives 30000 < 60000, so it counts as expired, while one ending 5 min from now gives
        // 300000 and stays valid.
        val date = sd.parse(expiration)
        // Expired once less than a minute of validity is left.
        return date.time - System.currentTimeMillis() < 60 * 1000
    }

    /**
     * Reuses the current client while more than a minute of validity remains; otherwise it
     * rebuilds the client from fresh credentials and then uploads. A failed refresh goes to error.
     */
    fun uploadImage(file: File, success: (url: String) -> Unit,
                    error: (msg: String?) -> Unit, onProgress: ((current: Long, total: Long) -> Unit)? = null) {
        if (!isCredentialExpired()) {
            doUploadImage(file, success, error, onProgress)
        } else {
            getSTS({
                expiration = it.Expiration
                val credentialProvider = OSSStsTokenCredentialProvider(it.AccessKeyId, it.AccessKeySecret, it.SecurityToken)
                ossClient = OSSClient(MApplication.instance, Constants.address("http://oss-cn-qingdao.aliyuncs.com"), credentialProvider)
                doUploadImage(file, success, error, onProgress)
            }, {
                Ln.d(it)
                error(it)
            })
        }

    }

    /**
     * Sends a GET with an empty JSON body. subscribeOn(io) with observeOn(mainThread) runs the
     * request in the background and both callbacks on the main thread. A response with isOk false
     * is reported as a fixed error message.
     */
    fun getSTS(callback: (oss: OSSObj) -> Unit, error: (msg: String?) -> Unit) {
        val body = RequestBody.create(NetHelper.getJsonMediaType(), "")
        NetHelper.runObRequest(Constants.address("http://203.0.113.10//common/getAliSTS.json"), body, "GET")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribeBy(onError = {
                    error(it.message)
                }, onNext = {
                    val ob = G.fromJson(it, OSSObj::class.java)
                    if (ob.isOk) {
                        callback(ob.data)
                    } else {
                        error("OSS STS is null")
                    }
                })
    }

    fun generateObjectName(file: File): String {
        // A new UUID on every call, so uploading the same file twice yields two distinct objects.
        return UUID.randomUUID().toString()
    }

    private fun doUploadImage(file: File, success: (url: String) -> Unit,
                              error: (msg: String?) -> Unit, onProgress: ((current: Long, total: Long) -> Unit)?) {
        val path = "images/common"

        val objectName = generateObjectName(file)
        // Bucket名，Objcet名，本地文件路径
        val objectKey = "$path/$objectName"
        val put = PutObjectRequest("media-store", objectKey, file.getAbsolutePath())
        val metadata = ObjectMetadata()
        metadata.setContentType(AliOssHelper.getMimeType(file.getAbsolutePath()))
        put.setMetadata(metadata)

        // 设置进度回调
        put.setProgressCallback({ request, currentSize, totalSize ->
            onProgress?.invoke(currentSize, totalSize)
        })

        // 异步上传
        ossClient!!.asyncPutObject(put, object : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
            // Either exception may be null; both are logged and then merged into a single message
            // for the error callback.
            override fun onFailure(request: PutObjectRequest?, clientException: ClientException?,serviceException: ServiceException?) {
                if (clientException != null) {
                    clientException.printStackTrace()
                }
                if (serviceException != null) {
                    // 服务异常
                    Ln.d(serviceException.getErrorCode())
                    Ln.d(serviceException.getRequestId())
                    Ln.d(serviceException.getHostId())
                    Ln.d(serviceException.getRawMessage())
                }
                mainHandler.post {
                    val msg = serviceException?.rawMessage + clientException?.message
                    error(msg)
                }
            }

            override fun onSuccess(request: PutObjectRequest?, result: PutObjectResult) {
                try {
                    mainHandler.post {
                        // The returned URL is built from the same objectKey that was uploaded.
                        val url = Constants.address("http://media-store.storage.example/$objectKey")
                        // 成功
                        success(url)
                        Ln.i("UploadImageSuccess:" + url)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    mainHandler.post {
                        error(e.message)
                    }
                }
            }
        })
    }

    /**
     * Falls back to image/jpeg when the path is null, when the retriever throws, or when it
     * reports no MIME type.
     */
    fun getMimeType(uri: String?): String {
        val mmr = MediaMetadataRetriever()
        if (uri == null) {
            return "image/jpeg"
        }
        try {
            mmr.setDataSource(uri)
            return mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE) ?: "image/jpeg"
        } catch (e: IllegalStateException) {
        } catch (e: IllegalArgumentException) {
        } catch (e: RuntimeException) {
        } finally {
            // Releases the retriever on every path that reaches setDataSource.
            mmr.release()
        }
        return "image/jpeg"
    }

}
