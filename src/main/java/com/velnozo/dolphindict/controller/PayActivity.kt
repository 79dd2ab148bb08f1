/*
 * Collects a donation amount and runs payments through the TrPay SDK, letting the user pick WeChat
 * or Alipay in a bottom sheet. The activity keeps the chosen amount in selectedAmount. Fixed
 * buttons set preset values, and a custom field parses whatever is typed, with -1 marking an
 * invalid or empty amount. The shared pay function builds a query with the user id, token and a
 * fresh trade id, and hands the SDK a notify URL with that query attached. A successful result is
 * passed to the PayCallback at once and then reported to the server through
 * CommonModule.notifyPayCallback. Each step reports back through the callback: success, failure,
 * cancel, sync success or sync error.
 */
package com.velnozo.dolphindict.controller

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.support.design.widget.BottomSheetDialog
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import com.base.bj.paysdk.domain.TrPayResult
import com.base.bj.paysdk.listener.PayResultListener
import com.base.bj.paysdk.utils.TrPay
import com.velnozo.dolphindict.R
import com.velnozo.dolphindict.business.module.CommonModule
import com.velnozo.dolphindict.business.module.UserModule
import com.velnozo.dolphindict.utils.ScreenUtils
import com.velnozo.dolphindict.utils.T
import com.velnozo.ln.Ln
import com.umeng.analytics.MobclickAgent
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.activity_pay.*
import kotlinx.android.synthetic.main.dialog_bottom_pay_type.view.*
import java.net.URLEncoder
import java.util.UUID

class PayActivity : BaseActivity() {
    /**
     * Donation amount in currency units. Values at or below zero mean no valid amount is selected.
     */
    var selectedAmount = 5f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay)
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT)
        showHomeButton()
        // Without an SDK instance the screen warns and closes before any listeners are set up.
        if (TrPay.getInstance(this) == null) {
            T.showWarning(resources.getString(R.string.pay_module_error))
            finish()
            return
        }
        TrPay.getInstance(this).init("YOUR_TRPAY_APP_KEY", "dolphin")
        // Highlights checkbox_2 so the starting highlight matches the default amount of 5.
        clearCheck(checkbox_2)
        selectedAmount = 5f
        setupCheckboxListeners()
        btn_donate.setOnClickListener {
            if (selectedAmount <= 0) {
                T.showWarning("请输入有效金额")
                return@setOnClickListener
            }
            MobclickAgent.onEvent(this, "pay_donate")
            // The trade name is the nickname, or the username if the nickname is blank, then a
            // hyphen and the donate string. tradeType 1 and goodsId -1 mark it as a donation.
            pay(this, "${UserModule.getNickname().ifBlank { UserModule.getUsername() }}-${getText(R.string.donate)}", 1, selectedAmount, -1, object : PayCallback {
                override fun onPaySuccess() {
                    T.showSuccess(getText(R.string.donate_success))
                    // Closes as soon as the payment succeeds, without waiting for the server sync
                    // callbacks, which are ignored here.
                    finish()
                }

                override fun onPayFailed(reason: String?) {
                    T.showError("${getText(R.string.pay_failed)}：$reason")
                }

                override fun onPayCancelled() {
                }

                override fun onSyncError(message: String?) {
                }

                override fun onSyncSuccess() {
                }

            })
        }
    }

    fun setupCheckboxListeners() {
        // Each preset sets its own amount: checkbox_2 is 5, checkbox_5 is 10, checkbox_10 is 20,
        // checkbox_20 is 50 and checkbox_50 is 100.
        checkbox_2.setOnClickListener {
            clearCheck(it)
            selectedAmount = 5f
        }
        checkbox_5.setOnClickListener {
            clearCheck(it)
            selectedAmount = 10f
        }
        checkbox_10.setOnClickListener {
            clearCheck(it)
            selectedAmount = 20f
        }
        checkbox_20.setOnClickListener {
            clearCheck(it)
            selectedAmount = 50f
        }
        checkbox_50.setOnClickListener {
            clearCheck(it)
            selectedAmount = 100f
        }
        checkbox_custom.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                // Focusing the custom field clears it and voids the amount, so a number must be
                // typed before donating. The setText call also triggers onTextChanged, which sets
                // -1 again.
                selectedAmount = -1f
                checkbox_custom.setText("")
                clearCheck(view)
            }
        }

        checkbox_custom.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(editable: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Parses the field on each edit: "12.5" gives 12.5, while "abc" or blank text gives
            // -1.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isBlank())
                    selectedAmount = -1f
                else
                    selectedAmount = s.toString().toFloatOrNull() ?: -1f
            }
        })

    }

    /**
     * Resets every option to the plain background, then highlights v. A null v just clears all
     * highlights.
     */
    fun clearCheck(v: View?) {
        checkbox_2.background = resources.getDrawable(R.drawable.shape_pay)
        checkbox_5.background = resources.getDrawable(R.drawable.shape_pay)
        checkbox_10.background = resources.getDrawable(R.drawable.shape_pay)
        checkbox_20.background = resources.getDrawable(R.drawable.shape_pay)
        checkbox_50.background = resources.getDrawable(R.drawable.shape_pay)
        checkbox_custom.background = resources.getDrawable(R.drawable.shape_pay)
        // For a preset button, focus moves to the root and the keyboard is hidden, so the custom
        // field loses focus and its focus listener will fire again on its next tap.
        if(v !is EditText){
            root.requestFocus()
            ScreenUtils.hideKeyboard(checkbox_custom)
        }
        v?.background = resources.getDrawable(R.drawable.shape_pay_select)
    }


    interface PayCallback {
        fun onPaySuccess()
        fun onPayFailed(reason: String?)
        fun onPayCancelled()
        fun onSyncError(message: String?)
        fun onSyncSuccess()
    }

    companion object {

        /**
         * Checks the SDK again because pay can be called from other activities.
         */
        fun pay(activity: Activity, tradeName: String, tradeType: Int, amount: Float, goodsId: Int, payCallback: PayCallback) {
            if (TrPay.getInstance(activity) == null) {
                T.showWarning(activity.resources.getString(R.string.pay_module_error))
                return
            }
            val userId = UserModule.getUserId()
            // A new random trade id is used for each call. The same id goes into the query and to
            // the SDK.
            val tradeId = UUID.randomUUID().toString()
            val query = "?d-userId=${UserModule.getUserId()}&d-sign=${UserModule.getToken()}&d-tradeId=$tradeId" +
                    "&d-tradeName=${URLEncoder.encode(tradeName)}&d-amount=$amount&d-tradeType=$tradeType&d-goodsId=$goodsId"
            // The same notifyUrl-plus-query string goes to the SDK for either payment method, and
            // the query alone is later sent in the server sync.
            val notifyUrl = CommonModule.getBaseUrl() + "payCallback.json"
            val requestUrl = notifyUrl + query
            Ln.d("RequestUrl=$requestUrl")

            val resultListener = object : PayResultListener {
                override fun onPayResult(context: Context, outtradeno: String, resultCode: Int, resultString: String?, payType: Int, payAmount: Long, subject: String?) {
                    Ln.d("outtradono=$outtradeno,resultCode=$resultCode,resultString=$resultString,payType=$payType,amount=$payAmount,tradename=$subject")
                    // onPaySuccess fires before the server sync starts, so callers learn of
                    // payment even if the sync later fails.
                    if (resultCode == TrPayResult.RESULT_CODE_SUCC.getCode()) {
                        payCallback.onPaySuccess()
                        // Report the successful payment to the server
                        CommonModule.notifyPayCallback(query, 2, payType)
                                .subscribe(Consumer<Boolean> {
                                    // A false result from the server becomes a fixed sync-error
                                    // message, while a thrown error passes on its own message.
                                    if (it) payCallback.onSyncSuccess() else payCallback.onSyncError("支付结果同步失败")
                                }, Consumer<Throwable> {
                                    payCallback.onSyncError(it.message)
                                })
                    } else {
                        payCallback.onPayFailed(resultString)
                    }
                }
            }

            val mBottomSheetDialog = BottomSheetDialog(activity)
            val mSharelayout = View.inflate(activity, R.layout.dialog_bottom_pay_type, null)
            mSharelayout.pay_wechat.setOnClickListener {
                // Both options dismiss the sheet before paying. Dismissing does not fire the
                // cancel listener, so onPayCancelled runs only when the user cancels the sheet
                // itself.
                mBottomSheetDialog.dismiss()
                // The SDK takes the amount in cents: 5f times 100 gives 500.
                TrPay.getInstance(activity).payByWeixin(
                        tradeName, tradeId,
                        (amount * 100).toLong(), null, notifyUrl + query, userId.toString(),
                        resultListener
                )
            }
            mSharelayout.pay_zhifubao.setOnClickListener {
                mBottomSheetDialog.dismiss()
                TrPay.getInstance(activity).payByAlipay(
                        tradeName, tradeId,
                        (amount * 100).toLong(), null, notifyUrl + query, userId.toString(),
                        resultListener
                )
            }
            // Runs when the sheet is cancelled, for example by a back press or an outside tap,
            // with no payment chosen.
            mBottomSheetDialog.setOnCancelListener {
                payCallback.onPayCancelled()
            }
            mBottomSheetDialog.setContentView(mSharelayout)
            mBottomSheetDialog.show()
        }
    }
}
