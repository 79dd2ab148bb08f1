package com.base.bj.paysdk.utils;

import com.alipay.sdk.app.PayTask;
import com.base.bj.paysdk.domain.TrPayType;

import java.util.Map;

/**
 * 在支付服务器创建支付宝订单，再交给支付宝 SDK；结果发给 resultHandler（1 = 结果 Map，5 = 失败）
 */
class AlipayOrderThread extends Thread
{
    final TrPay pay;

    AlipayOrderThread(TrPay pay)
    {
        this.pay = pay;
    }

    @Override
    public void run()
    {
        try
        {
            String orderInfo = PayHttp.createOrder(pay, TrPayType.TR_PAY_TYPE_ALIPAY.getCode()).getString("orderInfo");
            Map<String, String> result = new PayTask(pay.activity).payV2(orderInfo, true);
            pay.resultHandler.obtainMessage(1, result).sendToTarget();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            pay.resultHandler.sendEmptyMessage(5);
        }
    }
}
