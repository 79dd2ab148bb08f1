/*
 * Signs up a new account from an email, a password and a repeated password. The register button's
 * click handler checks the input in a fixed order and stops at the first failure. It then locks
 * the form and calls UserModule.register on an io thread, handling the result on the main thread.
 * On success it starts InitActivity and posts LoginEvent so listeners such as MineFragment
 * refresh; on error it shows the error, and resetRegisterForm unlocks the form for another try.
 */
package com.velnozo.dolphindict.controller.user

import android.content.Intent
import android.os.Bundle

import com.dd.processbutton.iml.ActionProcessButton
import com.velnozo.dolphindict.R
import com.velnozo.dolphindict.business.module.UserModule
import com.velnozo.dolphindict.controller.BaseActivity
import com.velnozo.dolphindict.controller.InitActivity
import com.velnozo.dolphindict.event.LoginEvent
import com.velnozo.dolphindict.utils.T
import com.rengwuxian.materialedittext.MaterialEditText
import com.rengwuxian.materialedittext.validation.RegexpValidator

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.EventBus

class RegisterActivity : BaseActivity() {
    /**
     * This is the pattern the username field must match, applied through RegexpValidator before
     * any other check.
     */
    val emailRegex = "[\\w-.]+@[\\w-]+(.[\\w_-]+)+"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        initToolbar()
        initRegisterButton()
    }

    fun initRegisterButton() {
        // In ENDLESS mode the button shows an ongoing animation while waiting. The handler sets
        // progress to 1 during the request, 100 on success and 0 on reset.
        findViewById<ActionProcessButton>(R.id.btn_register)!!.setMode(ActionProcessButton.Mode.ENDLESS)
        findViewById<ActionProcessButton>(R.id.btn_register)!!.setOnClickListener {
            val username = findViewById<MaterialEditText>(R.id.edit_username)!!.text.toString()
            val password = findViewById<MaterialEditText>(R.id.edit_password)!!.text.toString()
            // validateWith shows the error text on the field itself and returns false on a
            // mismatch, so no toast is shown for this case.
            if (!findViewById<MaterialEditText>(R.id.edit_username)!!.validateWith(
                    RegexpValidator(getText(R.string.login_regex_email_illegal).toString(), emailRegex))) {
                return@setOnClickListener
            }
            // Each validator returns an error text or null, and null means valid. For example, a
            // password of "abc" stops here with the min-six message, and the repeat check is never
            // reached.
            var tips: String? = validateUsername(username)
            if (tips != null) {
                T.showError(tips)
                return@setOnClickListener
            }
            tips = validatePassword(password)
            if (tips != null) {
                T.showError(tips)
                return@setOnClickListener
            }

            if (password != findViewById<MaterialEditText>(R.id.edit_password_repeat)!!.text.toString()) {
                T.showError(getText(R.string.register_tips_password_not_equal).toString())
                return@setOnClickListener
            }
            if (password.length < 6) {
                T.showError(getText(R.string.register_tips_password_min_six))
                return@setOnClickListener
            }

            // Locks all three inputs and the button so a second tap can't start another
            // registration mid-request. resetRegisterForm undoes exactly these five changes.
            findViewById<MaterialEditText>(R.id.edit_username)!!.setEnabled(false)
            findViewById<MaterialEditText>(R.id.edit_password)!!.setEnabled(false)
            findViewById<MaterialEditText>(R.id.edit_password_repeat)!!.setEnabled(false)
            findViewById<ActionProcessButton>(R.id.btn_register)!!.setClickable(false)
            findViewById<ActionProcessButton>(R.id.btn_register)!!.setProgress(1)
            // subscribeOn moves the request to an io thread and observeOn delivers both callbacks
            // on the main thread, so they can update views. On success, NEW_TASK with CLEAR_TOP
            // closes the activities above an existing InitActivity instead of stacking a new copy
            // on top.
            UserModule.register(username, password)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribeBy(onError = {
                        T.showThrowableError(it)
                        resetRegisterForm()
                    }, onNext = {
                        findViewById<ActionProcessButton>(R.id.btn_register)!!.setProgress(100)
                        val intent = Intent(this@RegisterActivity, InitActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        EventBus.getDefault().post(LoginEvent())
                    })
        }
    }

    /**
     * Restores the form after a failed request; progress 0 returns the button to its normal look.
     */
    fun resetRegisterForm() {
        findViewById<MaterialEditText>(R.id.edit_username)!!.setEnabled(true)
        findViewById<MaterialEditText>(R.id.edit_password)!!.setEnabled(true)
        findViewById<MaterialEditText>(R.id.edit_password_repeat)!!.setEnabled(true)
        findViewById<ActionProcessButton>(R.id.btn_register)!!.setClickable(true)
        findViewById<ActionProcessButton>(R.id.btn_register)!!.setProgress(0)
    }

    /**
     * A username that is empty or only spaces yields the empty-email text; anything else returns
     * null.
     */
    fun validateUsername(username: String): String? {
        if (username.isBlank()) {
            return getText(R.string.login_regex_email_empty).toString()
        } else {
            return null
        }
    }

    /**
     * A password of 5 characters, such as "abcde", yields the min-six text, while one of 6
     * characters passes.
     */
    fun validatePassword(password: String): String? {
        if (password.length < 6) {
            return getString(R.string.login_regex_password_min_six)
        } else {
            return null
        }
    }

}
