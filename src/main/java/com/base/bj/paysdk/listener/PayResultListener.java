package com.base.bj.paysdk.listener;

import android.content.Context;

/**
 * 支付结果通知接口
 */
public interface PayResultListener
{
	/**
    * 支付结果通知
    * @param activity 界面Activity
    * @param orderId 支付订单编号
    * @param resultCode 支付结果 枚举
    * @param resultDesc 支付结果描述信息
    * @param payType 支付类型  枚举
    * @param amount 交易金额
    * @param cusInfo 商户自定义信息
    */
	void onPayResult(Context activity, String orderId, int resultCode, String resultDesc, int payType, Long amount, String cusInfo);
}
