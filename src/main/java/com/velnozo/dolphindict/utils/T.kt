/*
 * Shows short Toasty toasts through the application instance, so callers need no context of their
 * own. Every method does nothing when given a null message. Warnings and throwables are passed
 * through translation functions that turn known error text into fixed Chinese messages before
 * display.
 */
package com.velnozo.dolphindict.utils

import android.graphics.drawable.Drawable
import android.widget.Toast
import com.velnozo.dolphindict.MApplication
import es.dmoral.toasty.Toasty

class T {
    companion object {
        fun showSuccess(sequence: CharSequence?) {
            if (sequence != null)
                Toasty.success(MApplication.instance, sequence, Toast.LENGTH_SHORT).show()
        }

        fun showError(sequence: CharSequence?) {
            if (sequence != null)
                Toasty.error(MApplication.instance, sequence, Toast.LENGTH_SHORT).show()
        }

        fun showWarning(sequence: CharSequence?) {
            if (sequence != null)
                Toasty.warning(MApplication.instance, translateMessage(sequence), Toast.LENGTH_SHORT).show()
        }

        /**
         * Skipped when the throwable has no message, and shown in the warning style rather than
         * the error style.
         */
        fun showThrowableError(e: Throwable?) {
            if (e?.message != null)
                Toasty.warning(MApplication.instance, translateThrowable(e), Toast.LENGTH_SHORT).show()
        }

        fun showNormal(sequence: CharSequence?) {
            if (sequence != null)
                Toasty.normal(MApplication.instance, sequence, Toast.LENGTH_SHORT).show()
        }

        fun showWithIcon(sequence: CharSequence?, icon: Drawable) {
            if (sequence != null)
                Toasty.normal(MApplication.instance, sequence, Toast.LENGTH_SHORT,icon).show()
        }

        /**
         * Maps raw error text to a short user-facing message; unmatched errors show their own text.
         */
        private fun translateThrowable(e: Throwable): String {
            // The checks run in order, so a message containing both "Token" and "timeout" gives
            // the login-timeout text.
            val msg = e.localizedMessage
            if (msg.contains("Token")) {
                return "登录超时，尝试自动登录";
            } else if (msg.contains("Failed to connect")
                    || msg.contains("failed to connect")
                    || msg.contains("The item is null")
                    || msg.contains("502")) {
                return "网络错误，请检测网络";
            } else if (msg.contains("timeout")) {
                return "网络连接超时，请检测网络";
            } else {
                // The server's own text, unwrapped from Exceptions.propagate
                return e.cause?.localizedMessage ?: msg
            }
        }

        /**
         * Matches the same substrings as translateThrowable, case-sensitively, so "Timeout" falls
         * through unchanged. Any text containing "502", even inside a longer number, maps to the
         * network-error message.
         */
        private fun translateMessage(sequence: CharSequence): String {
            if (sequence.contains("Token")) {
                return "登录超时，请重新登录";
            } else if (sequence.contains("Failed to connect")
                    || sequence.contains("failed to connect")
                    || sequence.contains("The item is null")
                    || sequence.contains("502")) {
                return "网络错误，请检测网络";
            } else if (sequence.contains("timeout")) {
                return "网络连接超时，请检测网络";
            } else {
                return sequence.toString()
            }
        }
    }
}
