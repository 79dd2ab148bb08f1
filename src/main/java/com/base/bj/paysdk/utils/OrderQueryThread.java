package com.base.bj.paysdk.utils;

import android.util.Log;

/**
 * 查询本设备的订单（init 时启动）；结果只记日志，离线时不影响使用
 */
class OrderQueryThread extends Thread
{
    final TrPay pay;

    OrderQueryThread(TrPay pay)
    {
        this.pay = pay;
    }

    @Override
    public void run()
    {
        try
        {
            Log.d("TrPay", "orders: " + PayHttp.request("GET", "query?" + pay.buildParams()));
        }
        catch (Exception e)
        {
            Log.w("TrPay", "order query failed: " + e);
        }
    }
}
