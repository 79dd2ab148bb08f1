/*
 * Covers the account side of the app end to end: sync on start, login and register forms, token
 * renewal, the mine tab's rows, profile editing with avatar crop and upload, upload credential
 * expiry, password change, the settings rows and sharing. Small helpers read the latest toast and
 * dialog, type into or tap views by id, and follow started activities through the application
 * shadow, either peeking (nextIs) or consuming (startedNext). Native graphics mode gives real
 * pixels for the PNG written as a photo, for uCrop's crop and for Glide's header image. Tests that
 * change global state (Backend fields, night mode, theme, AliOssHelper's expiration) put it back
 * in finally blocks, so later tests start from the defaults.
 */
package com.velnozo.dolphindict.user

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatDelegate
import android.view.View
import android.widget.EditText
import android.widget.TextView
import backend.Backend
import com.bilibili.socialize.share.core.BiliShare
import com.bilibili.socialize.share.core.BiliShareStatusCode
import com.bilibili.socialize.share.core.shareparam.ShareParamImage
import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.velnozo.dolphindict.AppTest
import com.velnozo.dolphindict.R
import com.velnozo.dolphindict.business.module.CommonModule
import com.velnozo.dolphindict.business.module.DictModule
import com.velnozo.dolphindict.business.module.SyncModule
import com.velnozo.dolphindict.business.module.UserModule
import com.velnozo.dolphindict.controller.InitActivity
import com.velnozo.dolphindict.controller.MainActivity
import com.velnozo.dolphindict.controller.PayListActivity
import com.velnozo.dolphindict.controller.SettingsActivity
import com.velnozo.dolphindict.controller.ThemePickActivity
import com.velnozo.dolphindict.controller.dict.WordSearchedHistoryActivity
import com.velnozo.dolphindict.controller.learn.MyLearnedWordActivity
import com.velnozo.dolphindict.controller.user.EmailLoginActivity
import com.velnozo.dolphindict.controller.user.MineFragment
import com.velnozo.dolphindict.controller.user.RegisterActivity
import com.velnozo.dolphindict.controller.user.UpdatePasswordActivity
import com.velnozo.dolphindict.controller.user.UpdateUserInfoActivity
import com.velnozo.dolphindict.helper.ThemeHelper
import com.velnozo.dolphindict.utils.AliOssHelper
import com.yalantis.ucrop.UCropActivity
import com.yalantis.ucrop.view.UCropView
import io.reactivex.Observable
import kotlinx.android.synthetic.main.activity_settings.*
import kotlinx.android.synthetic.main.activity_theme_pick.*
import kotlinx.android.synthetic.main.activity_update_user_info.*
import kotlinx.android.synthetic.main.fragment_mine.*
import kotlinx.android.synthetic.main.item_theme_pick.view.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import java.util.TimeZone

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UserTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick()
    /**
     * Peeks without consuming, and waits until the next started activity is cls.
     */
    private fun nextIs(cls: Class<*>) = idleUntil { shadowOf(app).peekNextStartedActivity()?.component?.className == cls.name }
    /**
     * Consumes the next started activity, so each call sees only the start caused since the last
     * one.
     */
    private fun startedNext(): String? = shadowOf(app).nextStartedActivity?.component?.className
    /**
     * Finds the mine tab among the main screen's fragments; throws if it has not been added.
     */
    private fun mine(main: MainActivity) = main.supportFragmentManager.fragments.first { it is MineFragment } as MineFragment
    /**
     * Casts to the support AlertDialog; the platform date picker dialog in the profile test is
     * read separately for that reason.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Returns whichever comes first, the item or the error itself, so callers can compare with
     * true or check for Throwable; it waits until one of them arrives.
     */
    private fun <T> await(o: Observable<T>): Any? {
        var out: Any? = null
        o.subscribe({ out = it }, { out = it })
        check(idleUntil { out != null })
        return out
    }

    @Test
    fun startBringsDownTheUsersWordBookAndHistory() {
        newUser()
        // The word is saved locally, pushed up by sync, then wiped locally; InitActivity must
        // bring it and its search history back before opening MainActivity.
        val words = DictModule.getWords()
        words.saveWord("apple")
        assertTrue(await(words.getWord("apple")) !is Throwable)
        SyncModule.getInstance().sync()
        words.clearAll()
        start(InitActivity::class.java)
        assertTrue(nextIs(MainActivity::class.java))
        assertTrue(words.containsWord("apple"))
        assertEquals(listOf("apple"), await(words.getSearchedWord(0, 10, "updateTime")))
    }

    @Test
    fun loginChecksFieldsThenRestartsAtInitAndHeaderShowsUser() {
        // newUser returns the account name, an email address, used below for login and for the
        // expected nickname.
        val name = newUser()
        UserModule.logout()
        val main = start(MainActivity::class.java)
        val mine = mine(main)
        // the tab's view is made again while the fragment stays, as a pager may do
        main.supportFragmentManager.run { beginTransaction().detach(mine).commitNow(); beginTransaction().attach(mine).commitNow() }
        // Logged out, the header shows the login prompt and the default icon resource.
        assertEquals("点击登录", mine.text_nickname.text.toString())
        assertEquals(R.drawable.ic_user_default, shadowOf(mine.image_user_icon.drawable).createdFromResId)
        // Cleared so that next returns the login screen and not an earlier start.
        shadowOf(app).clearNextStartedActivities()
        mine.layout_user_info.performClick()
        val login = next() as EmailLoginActivity
        // Checks run in order: an empty email gets a field error, a 5-character password a toast
        // before any request, and a wrong password the server's toast while staying logged out.
        login.type(R.id.edit_username, "")
        login.type(R.id.edit_password, "secret1")
        login.tap(R.id.btn_login)
        assertEquals("邮箱格式不正确", login.findViewById<EditText>(R.id.edit_username).error.toString())
        login.type(R.id.edit_username, name)
        login.type(R.id.edit_password, "12345")
        login.tap(R.id.btn_login)
        assertEquals("密码至少六位", toast())
        login.type(R.id.edit_password, "wrong12")
        login.tap(R.id.btn_login)
        assertTrue(idleUntil { toast() == "密码错误" })
        assertFalse(UserModule.isLoggedIn())
        login.type(R.id.edit_password, "secret1")
        login.tap(R.id.btn_login)
        // A good login restarts at InitActivity and the kept header updates in place.
        assertTrue(nextIs(InitActivity::class.java))
        assertTrue(UserModule.isLoggedIn())
        assertEquals(name.substringBefore('@'), mine.text_nickname.text.toString())
        assertEquals(app.getString(R.string.greeting), mine.text_greeting.text.toString())
    }

    @Test
    fun registerChecksRepeatAndTakenNameThenLogsIn() {
        val taken = newUser()
        UserModule.logout()
        val reg = start(RegisterActivity::class.java)
        assertEquals(app.getString(R.string.register), reg.supportActionBar!!.title)
        fun register(name: String, pw: String, repeat: String) {
            reg.type(R.id.edit_username, name)
            reg.type(R.id.edit_password, pw)
            reg.type(R.id.edit_password_repeat, repeat)
            reg.tap(R.id.btn_register)
        }
        // nanoTime makes the name unique, so it cannot already be registered.
        val fresh = "r${System.nanoTime()}@test.com"
        // Mismatched repeat is refused first, then a short password, then the taken name after
        // asking the server; only the last call registers and logs in.
        register(fresh, "secret1", "secret2")
        assertEquals("两次输入的密码不一致", toast())
        register(fresh, "12345", "12345")
        assertEquals("密码至少六位", toast())
        register(taken, "secret1", "secret1")
        assertTrue(idleUntil { toast() == "用户名已存在" })
        register(fresh, "secret1", "secret1")
        assertTrue(nextIs(InitActivity::class.java))
        assertTrue(UserModule.isLoggedIn())
        assertEquals(fresh, UserModule.getUsername())
    }

    @Test
    fun autoLoginRenewsTokenNearItsEndOrWhenRefused() {
        newUser()
        var token = UserModule.getToken()
        // With the default lifetime the token is still fresh, so the request keeps it.
        assertEquals(true, await(UserModule.getUserInfo()))
        assertEquals(token, UserModule.getToken())
        val far = System.currentTimeMillis() + 3600_000
        try {
            // A 60-second token is near its end, so the next request must get a new one.
            Backend.tokenLifetimeMs = 60_000
            await(UserModule.autoLogin(true))
            token = UserModule.getToken()
            assertEquals(true, await(UserModule.getUserInfo()))
            assertTrue(token != UserModule.getToken())
            // refused as wrong, then as expired: the next request goes through with a new login
            for (lifetime in listOf(3600_000L, 1L)) {
                Backend.tokenLifetimeMs = lifetime
                await(UserModule.autoLogin(true))
                token = if (lifetime == 1L) UserModule.getToken() else "bad"
                UserModule.userManager.saveSession(UserModule.getUserId(), token, far, "email", true)
                // Back to an hour so the renewed token is not itself refused.
                Backend.tokenLifetimeMs = 3600_000
                await(UserModule.getUserInfo())
                assertTrue(idleUntil { UserModule.getToken() != token })
                assertEquals(true, await(UserModule.getUserInfo()))
            }
        } finally {
            // Restores the default lifetime, 2 × 60 × 60 × 1000 = 7,200,000 ms.
            Backend.tokenLifetimeMs = 2L * 60 * 60 * 1000
        }
    }

    @Test
    fun mineRowsOpenTheirScreens() {
        newUser()
        val main = start(MainActivity::class.java)
        val mine = mine(main)
        shadowOf(app).clearNextStartedActivities()
        // Logged in, the header row opens the profile editor and not the login screen.
        val rows = mapOf(mine.text_search_history to WordSearchedHistoryActivity::class.java,
                mine.text_learn_word to MyLearnedWordActivity::class.java,
                mine.text_settings to SettingsActivity::class.java,
                mine.text_donate to PayListActivity::class.java,
                mine.layout_user_info to UpdateUserInfoActivity::class.java)
        for ((row, cls) in rows) {
            row.performClick()
            assertEquals(cls.name, startedNext())
        }
        mine.text_share.performClick()
        // The share row opens a list dialog whose first item is the wechat_friend string.
        assertEquals(app.getString(R.string.wechat_friend), dialog().listView.adapter.getItem(0).toString())
    }

    @Test
    fun editProfileUploadsCroppedAvatarAndSavesProfile() {
        val name = newUser()
        val mine = mine(start(MainActivity::class.java))
        val edit = start(UpdateUserInfoActivity::class.java)
        // A new user's profile comes up with the email-derived nickname and radio_girl checked.
        assertEquals(name.substringBefore('@'), edit.edit_nickname.text.toString())
        assertTrue(edit.radio_girl.isChecked)
        // A blank-only nickname is refused, and so is one of 51 characters, one over the limit of
        // 50.
        edit.edit_nickname.setText(" ")
        edit.btn_save.performClick()
        assertEquals("昵称不能为空", toast())
        edit.edit_nickname.setText("x".repeat(51))
        edit.btn_save.performClick()
        assertEquals("昵称不能超过50个字", toast())

        edit.text_birthday.performClick()
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { true }
        assertEquals("1990-1-1", edit.text_birthday.text.toString())

        // pick (system picker behind the Matisse stand-in), then crop in uCrop
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.READ_PHONE_STATE)
        edit.image_icon.performClick()
        assertTrue(idleUntil { shadowOf(edit).peekNextStartedActivityForResult() != null })
        val pick = shadowOf(edit).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        // Exactly one for-result start: the picker.
        assertNull(shadowOf(edit).peekNextStartedActivityForResult())
        val photo = File(app.cacheDir, "photo.png")
        // A 600×400 red PNG in the cache serves as the photo the user picked.
        FileOutputStream(photo).use {
            Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                    .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        shadowOf(app).clearNextStartedActivities()
        // Returning the photo makes the screen start uCrop for a result, which is then built as a
        // real activity.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        val cropIntent = shadowOf(edit).nextStartedActivityForResult.intent
        val crop = Robolectric.buildActivity(UCropActivity::class.java, cropIntent).setup().get()
        val cropView = crop.findViewById<UCropView>(com.yalantis.ucrop.R.id.ucrop).cropImageView
        // Cropping before the bitmap is loaded would have nothing to crop; the extra second lets
        // delayed view work run first.
        assertTrue(idleUntil { cropView.viewBitmap != null })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        crop.onOptionsItemSelected(RoboMenuItem(com.yalantis.ucrop.R.id.menu_crop))
        assertTrue(idleUntil { crop.isFinishing })
        // The crop's own result code and intent are passed back, which sets croppedUri.
        shadowOf(edit).receiveResult(cropIntent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        assertNotNull(edit.croppedUri)

        edit.edit_nickname.setText("海豚 同学")
        edit.radio_boy.isChecked = true
        edit.btn_save.performClick()
        // The longer wait covers uploading the avatar before the profile is saved.
        assertTrue(idleUntil(15000) { toast() == "保存成功" })
        val icon = UserModule.getHeadIcon()
        // The saved icon must be a URL under the test server's /images/common/ whose bytes equal
        // the cropped file.
        assertTrue(icon, icon.startsWith(System.getProperty("dolphindict.server") + "/images/common/"))
        assertTrue(File(edit.croppedUri!!.path).readBytes().contentEquals(URL(icon).readBytes()))
        assertEquals("海豚 同学", UserModule.getNickname())
        assertEquals(1, UserModule.getSex())
        assertEquals("1990-1-1", UserModule.getBirthday())
        assertEquals("海豚 同学", mine.text_nickname.text.toString())
        // Each check idles 100 ms of looper time, until Glide has put its drawable in the header.
        assertTrue(idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); mine.image_user_icon.drawable is GlideDrawable })
    }

    @Test
    fun uploadCredentialsCountAsExpiredFromAMinuteBeforeTheirEnd() {
        // expiration is private and held as a UTC time string in the format below, so the test
        // writes it directly.
        val field = AliOssHelper::class.java.getDeclaredField("expiration").apply { isAccessible = true }
        val utc = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        try {
            // 30 s past and 30 s ahead both count as expired; 5 minutes ahead does not, so the
            // cut-off lies between.
            for ((offset, expired) in listOf(-30_000L to true, 30_000L to true, 300_000L to false)) {
                field.set(AliOssHelper, utc.format(Date(System.currentTimeMillis() + offset)))
                assertEquals(expired, AliOssHelper.isCredentialExpired())
            }
        } finally {
            // Cleared afterwards so later tests do not see the last value.
            field.set(AliOssHelper, "")
        }
    }

    @Test
    fun changePasswordRefusesBadInputAndStoredPasswordFollows() {
        newUser("secret1")
        val act = start(UpdatePasswordActivity::class.java)
        fun change(old: String, new: String, repeat: String) {
            act.type(R.id.edit_old_password, old)
            act.type(R.id.edit_new_password, new)
            act.type(R.id.edit_new_password_repeat, repeat)
            act.tap(R.id.btn_update)
        }
        // Mismatch and length are refused locally, a wrong old password by the server; only the
        // last change succeeds and closes the screen.
        change("secret1", "abcdef", "abcdeg")
        assertEquals("两次输入的密码不一致", toast())
        change("secret1", "abc", "abc")
        assertEquals("密码至少六位", toast())
        change("wrong11", "abcdef", "abcdef")
        assertTrue(idleUntil { toast() == "原密码错误" })
        change("secret1", "abcdef", "abcdef")
        assertTrue(idleUntil { toast() == "修改成功" })
        assertTrue(act.isFinishing)
        // The stored password followed the change, since auto-login with it still succeeds.
        assertEquals(true, await(UserModule.autoLogin(true)))
    }

    @Test
    fun settingsRowsNightModeCacheAndLogout() {
        newUser()
        DictModule.getWords().saveWord("pear")
        // 2 KB of junk makes the shown cache size non-zero before clearing.
        File(app.cacheDir, "junk").writeBytes(ByteArray(2048))
        var s = start(SettingsActivity::class.java)
        assertTrue(s.text_cache_size.text.toString() != "0.00B")
        s.row_cache.performClick()
        assertEquals("缓存已清除", toast())
        assertEquals("0.00B", s.text_cache_size.text.toString())
        shadowOf(app).clearNextStartedActivities()
        s.row_theme.performClick()
        assertEquals(ThemePickActivity::class.java.name, startedNext())
        s.row_password.performClick()
        assertEquals(UpdatePasswordActivity::class.java.name, startedNext())

        assertEquals("关", s.text_night_mode_state.text.toString())
        // Each tap flips the app-wide night mode; a freshly started settings screen reads the new
        // state.
        s.row_night_mode.performClick()
        try {
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
            s = start(SettingsActivity::class.java)
            assertEquals("开", s.text_night_mode_state.text.toString())
            s.row_night_mode.performClick()
            assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        } finally {
            // Resets night mode so later tests start in day mode.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }

        s = start(SettingsActivity::class.java)
        // Logout restarts at InitActivity, ends the session and removes locally saved words; a new
        // settings screen then hides the logout row.
        s.row_logout.performClick()
        assertEquals(InitActivity::class.java.name, startedNext())
        assertFalse(UserModule.isLoggedIn())
        assertFalse(DictModule.getWords().containsWord("pear"))
        s = start(SettingsActivity::class.java)
        assertEquals(View.GONE, s.row_logout.visibility)
    }

    @Test
    fun themePickStoresAppliesAndMovesCheckMark() {
        val a = start(ThemePickActivity::class.java)
        // Measures and lays out the list before each read, so the children exist and show the
        // latest binding.
        fun row(i: Int): View {
            a.recycler.measure(0, 0); a.recycler.layout(0, 0, 1080, 1920)
            return a.recycler.getChildAt(i)
        }
        assertEquals(2, a.recycler.adapter!!.itemCount)
        assertEquals("默认", row(0).text_title.text.toString())
        assertEquals("深蓝", row(1).text_title.text.toString())
        assertEquals(Color.parseColor("#645cc9"), (row(1).view_primary.background as ColorDrawable).color)
        assertEquals(Color.parseColor("#f727b2"), (row(1).view_accent.background as ColorDrawable).color)
        assertEquals(View.VISIBLE, row(0).image_checked.visibility)
        try {
            // Picking the second theme stores it, recolours the toolbar and status bar, and moves
            // the check mark.
            row(1).performClick()
            assertEquals(ThemeHelper().themes[1], ThemeHelper().getPickedTheme())
            assertEquals(Color.parseColor("#645cc9"), (a.findViewById<View>(R.id.toolbar).background as ColorDrawable).color)
            assertEquals(Color.parseColor("#514ba4"), a.window.statusBarColor)
            assertEquals(View.GONE, row(0).image_checked.visibility)
            assertEquals(View.VISIBLE, row(1).image_checked.visibility)
        } finally {
            // Picking the first row again restores the default theme.
            row(0).performClick()
        }
    }

    @Test
    fun feedbackRefusesBlankAndShowsSuccessOrFailureAsTheyAre() {
        val s = start(SettingsActivity::class.java)
        // Opens the feedback dialog each time, fills it and taps send.
        fun send(content: String) {
            s.row_feedback.performClick()
            val d = dialog()
            d.findViewById<EditText>(R.id.edit_content)!!.setText(content)
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // Whitespace-only content is refused; the same text then succeeds online and fails
        // offline.
        send("  ")
        assertTrue(idleUntil { toast() == "请输入反馈内容" })
        send("例句的发音缺失")
        assertTrue(idleUntil { toast() == "感谢您的反馈" })
        offline {
            send("例句的发音缺失")
            assertTrue(idleUntil { toast() == "反馈发送失败" })
        }
    }

    @Test
    fun upgradeCheckSaysLatestOrOffersTheDownload() {
        val s = start(SettingsActivity::class.java)
        val current = CommonModule.getAppVersionCode(app)
        try {
            // Equal version codes mean no update; one higher brings up the download dialog.
            Backend.latestVersionCode = current
            s.row_upgrade.performClick()
            assertTrue(idleUntil { toast() == "已经是最新版本" })
            Backend.latestVersionCode = current + 1
            s.row_upgrade.performClick()
            assertTrue(idleUntil { ShadowDialog.getLatestDialog() is AlertDialog })
            val d = dialog()
            assertTrue(d.findViewById<TextView>(android.R.id.message)!!.text.contains("版本 ${current + 1}"))
            // Accepting queues exactly one download, e.g. current 5 requests a URL ending in
            // /apk/app-6.apk.
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idleUntil { true }
            val dm = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
            assertEquals(1, dm.requestCount)
            assertTrue(shadowOf(dm.getRequest(0)).uri.toString().endsWith("/apk/app-${current + 1}.apk"))
        } finally {
            // Resets the backend's latest version to 1 for later tests.
            Backend.latestVersionCode = 1
        }
    }

    @Test
    fun shareAppMarksSharedOnlyOnSuccess() {
        newUser()
        // The first share will report an error, so the shared flag must stay unset.
        BiliShare.setNextResult(BiliShareStatusCode.ST_CODE_ERROR)
        // Passing true opens the share dialog right away, so the dialog is there without tapping
        // the share row.
        SettingsActivity.startSettings(app, true)
        val s = next() as SettingsActivity
        dialog().listView.performItemClick(null, 0, 0)
        assertEquals(true, await(UserModule.getUserInfo()))
        assertFalse(UserModule.isAppShared())
        ShadowToast.reset()
        s.row_share.performClick()
        // The second share succeeds, shows the toast, carries the fixed text and sets the shared
        // flag on the server.
        dialog().listView.performItemClick(null, 1, 1)
        assertTrue(idleUntil { toast() == "分享成功" })
        assertEquals("一起来查词背单词吧", (BiliShare.getLastParam() as ShareParamImage).content)
        assertEquals(true, await(UserModule.getUserInfo()))
        assertTrue(UserModule.isAppShared())
    }
}
