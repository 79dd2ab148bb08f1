package com.base.bj.paysdk.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.base.bj.paysdk.R;
import com.base.bj.paysdk.domain.TrPayResult;
import com.base.bj.paysdk.domain.TrPayType;

/**
 * 微信支付：等待下单完成（消息 6，arg1 = 已等待次数），然后询问用户是否已完成支付
 */
class ProgressHandler extends Handler
{
    private static final int MAX_TRIES = 30;
    private static final long DELAY_MS = 500;

    final TrPay pay;

    ProgressHandler(TrPay pay)
    {
        super(Looper.getMainLooper());
        this.pay = pay;
    }

    @Override
    public void handleMessage(Message msg)
    {
        if (msg.what != 6)
        {
            return;
        }
        if (!pay.payStarted)
        {
            if (msg.arg1 < MAX_TRIES)
            {
                sendMessageDelayed(obtainMessage(6, msg.arg1 + 1, 0), DELAY_MS);
            }
            else
            {
                pay.loadingDialog.dismiss();
                pay.showToast("支付失败！");
            }
            return;
        }
        pay.loadingDialog.dismiss();
        final AlertDialog2 dialog = new AlertDialog2(pay.activity, "提示", "是否已完成支付？", "未完成", "已完成",
                false, false, R.style.Theme_Light_Dialog);
        dialog.setCancelListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dialog.dismiss();
                pay.getResultListener().onPayResult(pay.activity, pay.payParam.getOrderId(), TrPayResult.RESULT_CODE_FAIL.getCode(),
                        "支付未完成", TrPayType.TR_PAY_TYPE_WEIXIN.getCode(), pay.payParam.getAmount(), pay.payParam.getPayerId());
            }
        });
        dialog.setConfirmListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dialog.dismiss();
                pay.startPolling();
            }
        });
        dialog.show();
    }
}
