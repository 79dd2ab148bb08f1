/*
 * Checks a server for a newer app build, offers it in a dialog and downloads the package with the
 * system DownloadManager. checkNewVersion compares the remote versionCode with the installed one,
 * and the dialog's upgrade button calls downloadFile. downloadFile registers downloadReceiver,
 * enqueues the request and keeps the returned id in downloadId. The receiver passes only
 * completions carrying that id to checkDownloadStatus. On success checkDownloadStatus unregisters
 * the receiver and opens the file with ACTION_VIEW; on failure it removes the download and
 * unregisters.
 */
package com.velnozo.dolphindict.helper

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.support.v7.app.AlertDialog
import android.webkit.MimeTypeMap

import com.velnozo.dolphindict.R
import com.velnozo.dolphindict.business.module.CommonModule
import com.velnozo.dolphindict.business.objs.common.AppUpgrade
import com.velnozo.dolphindict.utils.T
import com.velnozo.ln.Ln

import io.reactivex.functions.Consumer

class UpgradeHelper(val context: Context) {
    private val downloadManager: DownloadManager = context.getSystemService(android.content.Context.DOWNLOAD_SERVICE) as DownloadManager

    /**
     * -1 until downloadFile stores the id returned by enqueue; both the receiver and
     * checkDownloadStatus compare against it.
     */
    private var downloadId: Long = -1L
    /**
     * ACTION_DOWNLOAD_COMPLETE also arrives for other apps' downloads, so the id check drops them;
     * a broadcast without the extra reads as 0.
     */
    private val downloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: android.content.Context, intent: Intent) {
            Ln.d("DownloadFileReceiver,DownloadId:${intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID,0)},MyId:${downloadId}")
            when {
                intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID,0) == downloadId -> checkDownloadStatus()
            }
        }
    }

    protected fun checkDownloadStatus() {
        val downloadManagerQuery = DownloadManager.Query()
        val c = downloadManager.query(downloadManagerQuery)
        // The query has no id filter, so the cursor walks every download until it reaches the row
        // whose id matches downloadId.
        while (c.moveToNext()) {
            val status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))
            val id =   c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID))
            when {
                id != downloadId -> continue
                status == DownloadManager.STATUS_SUCCESSFUL -> {
                    // unregisterReceiver throws IllegalArgumentException if the receiver is not
                    // registered, as after a repeated broadcast, so the error is caught and
                    // printed.
                    try {
                        context.unregisterReceiver(downloadReceiver)
                    }catch (e: Exception) {
                        e.printStackTrace()
                    }
                    val uri = downloadManager.getUriForDownloadedFile(downloadId);
                    var intent = Intent(Intent.ACTION_VIEW);
                    // NEW_TASK is required because context need not be an Activity.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    // From Android N the installer gets read permission on the content URI; both
                    // branches set the same data and type.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        intent.setDataAndType(uri, "application/vnd.android.package-archive");
                    } else {
                        intent.setDataAndType(uri, "application/vnd.android.package-archive");
                    }
                    context.startActivity(intent);
                }
                status == DownloadManager.STATUS_FAILED -> {
                    // remove deletes the failed entry and any partial file.
                    downloadManager.remove(downloadId)
                    T.showError("下载失败")
                    try {
                        context.unregisterReceiver(downloadReceiver)
                    }catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            // The break ends the scan after the first matching row, whatever its status; a row
            // that is neither successful nor failed leaves the receiver registered.
            break
        }
        c.close()
    }

    fun checkNewVersion() {
        CommonModule.getNewVersion().subscribe (Consumer {
            result ->
            when {
                result.isOk -> {
                    when {
                        // Example: installed 12 and server 13 opens the dialog; 13 against 13
                        // takes the up-to-date branch.
                        CommonModule.getAppVersionCode(context) < result.data.versionCode -> {
                            // A forced upgrade makes the dialog non-cancelable by back or outside
                            // touch.
                            AlertDialog.Builder(context).setTitle("新版本").setMessage(result.data.versionInfo).setCancelable(!result.data.isForce).setPositiveButton(R.string.upgrade, {
                                _, _ ->
                                downloadFile(result.data)
                            }).setNegativeButton(R.string.cancel, null).show()
                        }
                        else -> T.showNormal("已经是最新版本")
                    }
                }
                else -> T.showError(result.msg)
            }
        }, Consumer {
            e ->
            e.printStackTrace()
            T.showThrowableError(e)
        })
    }

    fun downloadFile(appUpgrade: AppUpgrade) {

        val downloadUri = Uri.parse(appUpgrade.url)
        var fileName = "${appUpgrade.appName}.apk"
        var request = DownloadManager.Request(downloadUri).apply {
            // Downloads over Wi-Fi or mobile data, but not while roaming.
            setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
            setAllowedOverRoaming(false)
            // The MIME type is guessed from the URL's extension and may be null.
            val mimeString: String? = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(appUpgrade.url))
            setMimeType(mimeString)
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            setVisibleInDownloadsUi(false)
            Environment.getExternalStorageDirectory().toString()
            // The file is saved in public Downloads as appName.apk, e.g. "Dict.apk".
            setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            setTitle(context.resources.getString(R.string.upgrade_module_downloading) + ":" + fileName)
        }
        // Registering before enqueue means the receiver exists by the time this download's
        // completion is broadcast.
        context.registerReceiver(downloadReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        Ln.i("UpgradeModule:downloadFile:正在下载Filename:" + fileName)
        downloadId = downloadManager.enqueue(request)
    }

}
