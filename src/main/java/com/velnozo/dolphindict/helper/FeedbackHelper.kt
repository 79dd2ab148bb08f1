/*
 * Shows a feedback dialog with an email field and a content field and, on confirm, sends both
 * through CommonModule.sendFeedback, reporting the outcome with T messages. Blank content is
 * rejected before anything is sent; the email is passed on as typed, even when empty.
 */
package com.velnozo.dolphindict.helper

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.Window
import android.widget.EditText
import com.velnozo.dolphindict.R
import com.velnozo.dolphindict.business.module.CommonModule
import com.velnozo.dolphindict.utils.T
import com.rengwuxian.materialedittext.MaterialEditText
import io.reactivex.functions.Consumer

class FeedbackHelper {
    companion object {
        fun showFeedback(activity: Activity) {
            val context: Context = activity
            val view = View.inflate(context, R.layout.dialog_feedback, null)
            val dialog = AlertDialog.Builder(context)
                    .setView(view)
                    .setPositiveButton(R.string.confirm, object : DialogInterface.OnClickListener {
                        override fun onClick(dialogInterface: DialogInterface?, which: Int) {
                            val email = view.findViewById<MaterialEditText>(R.id.edit_email)!!
                                    .text.toString()
                            val content = view.findViewById<EditText>(R.id.edit_content)!!
                                    .text.toString()
                            // isBlank() also rejects whitespace-only text; returning here does not
                            // keep the dialog open, since an AlertDialog closes after its button
                            // listener runs.
                            if (content.isBlank()) {
                                T.showError(activity.getText(R.string.feedback_empty))
                                return
                            }
                            CommonModule.sendFeedback(activity, email, content)
                                    .subscribe(Consumer {
                                        T.showSuccess(activity.getText(R.string.feedback_success))
                                    }, Consumer {
                                        T.showError(activity.getText(R.string.feedback_failed))
                                    })
                        }
                    }).create()

            // Must run before show(), because window features can only be requested before the
            // dialog's content is installed.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.show()

        }
    }
}
