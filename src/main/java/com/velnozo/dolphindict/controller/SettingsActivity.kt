package com.velnozo.dolphindict.controller

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.support.v7.app.AppCompatDelegate
import android.view.View
import com.bilibili.socialize.share.core.BiliShareStatusCode
import com.bilibili.socialize.share.core.SocializeListeners
import com.bilibili.socialize.share.core.SocializeMedia
import com.velnozo.dolphindict.MApplication
import com.velnozo.dolphindict.R
import com.velnozo.dolphindict.business.module.DictModule
import com.velnozo.dolphindict.business.module.UserModule
import com.velnozo.dolphindict.controller.user.UpdatePasswordActivity
import com.velnozo.dolphindict.helper.FeedbackHelper
import com.velnozo.dolphindict.helper.ShareHelper
import com.velnozo.dolphindict.helper.UpgradeHelper
import com.velnozo.dolphindict.utils.FileUtils
import com.velnozo.dolphindict.utils.PaperBookNameProvider
import com.velnozo.dolphindict.utils.T
import io.paperdb.Paper
import kotlinx.android.synthetic.main.activity_settings.*

/**
 * Settings: theme, night mode, cache, upgrade, feedback, password, sharing the app and logout.
 */
class SettingsActivity : BaseActivity() {
    companion object {
        private const val EXTRA_SHARE = "share"

        /**
         * With share true the app share starts as soon as the screen opens.
         */
        fun startSettings(context: Context, share: Boolean) {
            val intent = Intent(context, SettingsActivity::class.java).putExtra(EXTRA_SHARE, share)
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        /**
         * Shares the app; only a successful share is reported to the server, which raises the
         * free-book limit.
         */
        fun shareMyself(activity: Activity) {
            val icon = activity.packageManager.getApplicationIcon(activity.applicationInfo)
            val bitmap = Bitmap.createBitmap(Math.max(icon.intrinsicWidth, 1), Math.max(icon.intrinsicHeight, 1), Bitmap.Config.ARGB_8888)
            icon.setBounds(0, 0, bitmap.width, bitmap.height)
            icon.draw(Canvas(bitmap))
            ShareHelper.showShareDialog(activity, activity.applicationInfo.loadLabel(activity.packageManager).toString(),
                    activity.getString(R.string.settings_share_content), bitmap,
                    object : SocializeListeners.ShareListenerAdapter() {
                        override fun onComplete(type: SocializeMedia?, code: Int, error: Throwable?) {
                            if (code != BiliShareStatusCode.ST_CODE_SUCCESSED) return
                            UserModule.updateUserInfoShared().subscribe({
                                if (it) T.showSuccess(activity.getText(R.string.settings_share_success))
                            }, { T.showThrowableError(it) })
                        }
                    })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        initToolbar(getString(R.string.settings_title))

        row_theme.setOnClickListener { startActivity(Intent(this, ThemePickActivity::class.java)) }
        row_night_mode.setOnClickListener {
            val night = if (isNightMode()) AppCompatDelegate.MODE_NIGHT_NO else AppCompatDelegate.MODE_NIGHT_YES
            Paper.book("theme").write("night-mode", night)
            MApplication.instance.applyNightMode()
            recreate()
        }
        row_cache.setOnClickListener {
            FileUtils.clearCache(this)
            T.showSuccess(getText(R.string.settings_cache_cleared))
            showCacheSize()
        }
        row_upgrade.setOnClickListener { UpgradeHelper(this).checkNewVersion() }
        row_feedback.setOnClickListener { FeedbackHelper.showFeedback(this) }
        row_password.setOnClickListener { startActivity(Intent(this, UpdatePasswordActivity::class.java)) }
        row_share.setOnClickListener { shareMyself(this) }
        row_logout.setOnClickListener { logout() }

        val loggedIn = UserModule.isLoggedIn()
        row_password.visibility = if (loggedIn) View.VISIBLE else View.GONE
        row_logout.visibility = if (loggedIn) View.VISIBLE else View.GONE
        text_night_mode_state.setText(if (isNightMode()) R.string.settings_on else R.string.settings_off)
        showCacheSize()

        if (savedInstanceState == null && intent.getBooleanExtra(EXTRA_SHARE, false)) {
            shareMyself(this)
        }
    }

    private fun isNightMode() =
            Paper.book("theme").read("night-mode", AppCompatDelegate.MODE_NIGHT_NO) == AppCompatDelegate.MODE_NIGHT_YES

    private fun showCacheSize() {
        text_cache_size.text = FileUtils.getCacheSizeText(this)
    }

    private fun logout() {
        UserModule.logout()
        PaperBookNameProvider.clearAllBooks()
        DictModule.getWords().clearAll()
        val intent = Intent(this, InitActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }
}
