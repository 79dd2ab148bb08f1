package com.base.bj.paysdk.utils;

import org.json.JSONObject;

/**
 * 查询 pay.orderNo 的支付状态；结果发给 resultHandler（2 = 响应 JSON，5 = 失败）
 */
class PayStatusThread extends Thread
{
    final TrPay pay;

    PayStatusThread(TrPay pay)
    {
        this.pay = pay;
    }

    @Override
    public void run()
    {
        try
        {
            String body = PayHttp.request("GET", "status?orderNo=" + PayHttp.enc(pay.orderNo) + "&" + pay.buildParams());
            pay.resultHandler.obtainMessage(2, new JSONObject(body)).sendToTarget();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            pay.resultHandler.sendEmptyMessage(5);
        }
    }
}
