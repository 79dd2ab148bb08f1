/*
 * Sets up app-wide services once per process start. onCreate publishes the instance first, then
 * configures logging, analytics, the local database and storage, speech, sharing and the crash
 * screen. It applies the stored night mode last.
 */
package com.velnozo.dolphindict

import android.app.Application
import android.support.v7.app.AppCompatDelegate
import android.util.Log

import cat.ereza.customactivityoncrash.config.CaocConfig

import com.bilibili.socialize.share.core.BiliShareConfiguration
import com.bilibili.socialize.share.download.DefaultImageDownloader
import com.velnozo.dolphindict.controller.SplashActivity
import com.velnozo.dolphindict.helper.ShareHelper
import com.velnozo.ln.Ln
import com.velnozo.ttodo.model.LiteOrmFactory
import com.iflytek.cloud.SpeechUtility
import com.umeng.commonsdk.UMConfigure

import io.paperdb.Paper

class MApplication : Application() {

    companion object {
        /**
         * Assigned at the very start of onCreate; reading it before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: MApplication
    }

    override fun onCreate() {
        super.onCreate()
        instance = this

        initLogger()
        initUmeng()
        // 初始化Lite-ORM
        LiteOrmFactory.getOrCreateLiteOrm(this)
        // 初始化Paper，一个轻量级、快速的Android存储方案
        Paper.init(this)

        // 讯飞语音
        initSpeech()

        // 分享
        initShare()

        // 停止运行handler
        initCrashHandler()

        // 日间模式还是夜间模式
        applyNightMode()
    }

    private fun initSpeech() {
        // 设置你申请的应用appid
        SpeechUtility.createUtility(this, "appid=" + "YOUR_APP_ID")
    }

    private fun initShare() {
        val configuration = BiliShareConfiguration.Builder(this)
                .weixin("YOUR_WECHAT_APP_ID")
                .imageDownloader(DefaultImageDownloader())
                .build()
        ShareHelper.shareClient.config(configuration)
    }

    private fun initCrashHandler() {
        // After an uncaught crash, shows the crash screen without error details and restarts the
        // app at SplashActivity.
        CaocConfig.Builder.create()
                .enabled(true)
                .showErrorDetails(false)
                .restartActivity(SplashActivity::class.java)
                .apply()
    }

    /**
     * Public so it can be called again after the stored "night-mode" value changes. It reads the
     * "theme" book, so Paper.init must already have run, and it falls back to MODE_NIGHT_NO when
     * nothing is stored.
     */
    fun applyNightMode() {
        val nightMode = Paper.book("theme").read("night-mode", AppCompatDelegate.MODE_NIGHT_NO)
        AppCompatDelegate.setDefaultNightMode(nightMode)
    }

    private fun initLogger() {
        Ln.setLevel(Log.WARN)
    }

    private fun initUmeng() {
        UMConfigure.init(
                this,
                UMConfigure.DEVICE_TYPE_PHONE,  //设备类型：手机
                null /*Push推送业务的secret*/
        )
    }
}
