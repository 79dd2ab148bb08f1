/*
 * Signs a user in with an email and a password. The login button checks the email against a
 * pattern, then that it is not blank, then that the password has at least six characters. Only
 * when all three pass is the form locked and UserModule.login started. Success restarts the app at
 * InitActivity and posts a LoginEvent. Failure shows the error and unlocks the form through
 * resetFormState.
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
import com.rengwuxian.materialedittext.validation.RegexpValidator

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_email_login.*

import org.greenrobot.eventbus.EventBus

class EmailLoginActivity: BaseActivity() {
    val emailPattern = "[\\w-.]+@[\\w-]+(.[\\w_-]+)+"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_email_login)
        showHomeButton()
        bindListeners()
    }

    fun bindListeners() {
        btn_login.setMode(ActionProcessButton.Mode.ENDLESS)
        btn_login.setOnClickListener {
            val username = edit_username.text.toString()
            val password = edit_password.text.toString()

            // A mismatch is reported on the field itself, so no toast is shown for this check.
            if (!edit_username.validateWith(RegexpValidator(getText(R.string.login_regex_email_illegal).toString(), emailPattern))) {
                return@setOnClickListener
            }

            if (validateUsername(username) != null) {
                T.showError(validateUsername(username))
                return@setOnClickListener
            }

            if (validatePassword(password) != null) {
                T.showError(validatePassword(password))
                return@setOnClickListener
            }


            // Locking the inputs and the button stops a second login from starting while one is
            // running. resetFormState undoes this lock.
            edit_username.isEnabled = false
            edit_password.isEnabled = false
            btn_login.isClickable = false
            // Progress 1 puts the ENDLESS button into its running state. Below, 100 marks success
            // and 0 resets it.
            btn_login.setProgress(1)

            // Login runs on the io scheduler and its results come back on the main thread, so the
            // handlers can touch views. On success, NEW_TASK with CLEAR_TASK drops the existing
            // back stack, leaving InitActivity as its root.
            UserModule
                    .login(username, password)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribeBy(onNext = {
                        btn_login.setProgress(100)
                        val intent = Intent(this, InitActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        startActivity(intent)
                        EventBus.getDefault().post(LoginEvent())
                    }, onError = {
                        T.showThrowableError(it)
                        resetFormState()
                    })
        }
        text_register.setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java))
        }
    }

    fun resetFormState() {
        edit_username.isEnabled = true
        edit_password.isEnabled = true
        btn_login.isClickable = true
        btn_login.setProgress(0)
    }

    /**
     * Returns the message to show, or null when the input is valid.
     */
    fun validateUsername(username: String): String? {
        if (username.isBlank()) {
            return getText(R.string.login_regex_email_empty).toString()
        }
        return null
    }

    fun validatePassword(password: String): String? {
        // Only the length is checked. For example, "abc12" has 5 characters and is rejected, while
        // "abc123" passes.
        if (password.length < 6) {
            return getString(R.string.login_regex_password_min_six)
        }
        return null
    }
}
