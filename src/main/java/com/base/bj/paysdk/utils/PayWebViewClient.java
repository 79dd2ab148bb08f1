package com.base.bj.paysdk.utils;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.base.bj.paysdk.domain.TrPayType;

/**
 * 微信 H5 支付页：页面加载完成后在支付服务器创建微信订单，再打开带订单号的支付页，由它跳转的 weixin:// 链接打开微信
 */
class PayWebViewClient extends WebViewClient
{
    final TrPay pay;
    private boolean ordering;

    PayWebViewClient(TrPay pay)
    {
        this.pay = pay;
    }

    @Override
    public void onPageFinished(final WebView view, final String url)
    {
        if (ordering || url == null || !url.contains("wxpay.jsp"))
        {
            return;
        }
        ordering = true;
        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    final String orderNo = PayHttp.createOrder(pay, TrPayType.TR_PAY_TYPE_WEIXIN.getCode()).getString("orderNo");
                    final String orderPage = url.split("\\?")[0] + "?orderNo=" + PayHttp.enc(orderNo);
                    pay.progressHandler.post(new Runnable()
                    {
                        public void run()
                        {
                            pay.orderNo = orderNo;
                            pay.payStarted = true;
                            // 带订单号的支付页会跳转到 weixin:// 链接
                            view.loadUrl(orderPage);
                        }
                    });
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    fail();
                }
            }
        }).start();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        if (url == null || !url.startsWith("weixin://"))
        {
            return false;
        }
        try
        {
            pay.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
        catch (ActivityNotFoundException e)
        {
            pay.showToast("未安装微信！");
        }
        return true;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
        fail();
    }

    private void fail()
    {
        pay.progressHandler.removeMessages(6);
        pay.resultHandler.sendEmptyMessage(5);
    }
}
