/*
 * Turns payment outcomes sent from worker threads into calls on the listener stored in TrPay,
 * after closing the loading dialog. Message 1 carries a result map and counts as success on status
 * 9000; message 2 carries a JSON order-status reply and counts as success when trade_state is
 * SUCCESS; message 5 only shows a failure toast. Reports use the order id, amount and payer id
 * from pay.payParam, which has to be set before any message arrives.
 */
package com.base.bj.paysdk.utils;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.base.bj.paysdk.domain.PayResult;
import com.base.bj.paysdk.domain.TrPayResult;
import com.base.bj.paysdk.domain.TrPayType;

import java.util.Map;

import org.json.JSONObject;

class PayResultHandler extends Handler
{
    final TrPay pay ;

    /**
     * The no-argument super binds this handler to the looper of the thread that constructs it.
     */
    PayResultHandler(TrPay pay)
    {
        super();
    	this.pay = pay ;
    }

    public void handleMessage(Message msg)
    {
        // Runs for every message, unknown codes included, so any message closes the loading
        // dialog.
        pay.loadingDialog.dismiss();

        switch (msg.what)
        {        
            case 1:  
                PayResult payResult = new PayResult((Map<String, String>)msg.obj);
                payResult.getResult() ;
                String resultStatus = payResult.getResultStatus() ;

                // resultStatus 为“9000”则代表支付成功
                if (TextUtils.equals(resultStatus, "9000"))
                {
                    // 通知调用者支付成功
                    TrPay.getInstance(pay.activity).getResultListener().onPayResult(pay.activity, pay.payParam.getOrderId(), TrPayResult.RESULT_CODE_SUCC.getCode(),
                    		"支付成功", TrPayType.TR_PAY_TYPE_ALIPAY.getCode(), pay.payParam.getAmount(), pay.payParam.getPayerId());
                }
                else
                {
                    // 其他值判断为支付失败
                    String memo = payResult.getMemo();
                    // An empty memo falls back to the generic failure text.
                    String resultDesc = TextUtils.isEmpty(memo) ? "支付失败" : memo;

                    // 通知调用者支付失败
                    TrPay.getInstance(pay.activity).getResultListener().onPayResult(pay.activity, pay.payParam.getOrderId(), TrPayResult.RESULT_CODE_FAIL.getCode(),
                    		resultDesc, TrPayType.TR_PAY_TYPE_ALIPAY.getCode(), pay.payParam.getAmount(),  pay.payParam.getPayerId());
                }

                break;
            
            case 2:
            {
                JSONObject jsonObject = (JSONObject)msg.obj;
            	try
            	{
	                // A status of -1 shows the server's tipMsg and calls no listener, so the
	                // caller is not notified of that outcome.
	                if(jsonObject.getInt("status") == -1)
	                {
	                	pay.showToast(jsonObject.getString("tipMsg"));
	                }
	                else
	                {
	                	JSONObject temp = jsonObject.getJSONObject("result") ;
	                	
	                	String tradeState = temp.getString("trade_state") ;
	                	// An empty trade_state shows a toast and returns without calling the
	                	// listener; a missing key throws into the catch below, with the same
	                	// toast.
	                	if(TextUtils.isEmpty(tradeState))
	                	{
	                        pay.showToast("支付失败！");
	                        return;
	                	}
	                	
	                	if(tradeState.equals("SUCCESS"))
	                    {
	                        // 通知调用者支付成功
	                        TrPay.getInstance(pay.activity).getResultListener().onPayResult(pay.activity, pay.payParam.getOrderId(), TrPayResult.RESULT_CODE_SUCC.getCode(),
	                        		"支付成功", TrPayType.TR_PAY_TYPE_WEIXIN.getCode(), pay.payParam.getAmount(), pay.payParam.getPayerId());
	                    }
	                    else
	                    {
	                        // 通知调用者支付失败
	                        TrPay.getInstance(pay.activity).getResultListener().onPayResult(pay.activity, pay.payParam.getOrderId(), TrPayResult.RESULT_CODE_FAIL.getCode(),
	                        		"支付失败", TrPayType.TR_PAY_TYPE_WEIXIN.getCode(), pay.payParam.getAmount(), pay.payParam.getPayerId());
	                    }
	                }
	            }
            	catch(Exception e)
            	{
                	pay.showToast("支付失败！");
            	}
            } 
            	break;
            
            case 5:
            	pay.showToast("支付失败！");
            	break;
        }
    }
}
