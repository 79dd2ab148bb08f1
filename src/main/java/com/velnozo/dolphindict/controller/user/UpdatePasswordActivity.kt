/*
 * Changes the account password from an old one and a new one typed twice. The update button checks
 * that both new entries match and that the new one has at least six characters, then calls
 * UserModule.updatePassword. A result whose isOk() holds shows success and closes the screen. A
 * not-ok result shows its message, and an error shows the throwable's text; in both cases the
 * screen stays open.
 */
package com.velnozo.dolphindict.controller.user

import android.os.Bundle

import com.dd.processbutton.iml.ActionProcessButton
import com.velnozo.dolphindict.R
import com.velnozo.dolphindict.business.module.UserModule
import com.velnozo.dolphindict.controller.BaseActivity
import com.velnozo.dolphindict.utils.T
import com.rengwuxian.materialedittext.MaterialEditText

class UpdatePasswordActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_password)
        initToolbar()

        findViewById<ActionProcessButton>(R.id.btn_update)!!.setOnClickListener {
            val oldPassword = findViewById<MaterialEditText>(R.id.edit_old_password)!!.text.toString()
            val newPassword = findViewById<MaterialEditText>(R.id.edit_new_password)!!.text.toString()

            // Matching is checked before length, so mismatched entries report the mismatch even
            // when they are also short.
            if (newPassword != findViewById<MaterialEditText>(R.id.edit_new_password_repeat)!!.text.toString()) {
                T.showError(getText(R.string.register_tips_password_not_equal))
                return@setOnClickListener
            }
            if (newPassword.length < 6) {
                T.showError(getText(R.string.register_tips_password_min_six))
                return@setOnClickListener
            }
            hideLoading()

            UserModule.updatePassword(oldPassword, newPassword)
                    .subscribe({
                        // clearLoading is called first in the success, not-ok and error paths
                        // alike, so every outcome reaches it.
                        clearLoading()
                        if (it.isOk()) {
                            T.showSuccess(getText(R.string.update_success))
                            finish()
                        } else {
                            T.showError(it.getMsg())
                        }
                    }, {
                        clearLoading()
                        it.printStackTrace()
                        T.showThrowableError(it)
                    })
        }
    }
}
