/*
 * Entry point with one shared instance that holds the app key and secret, the current activity,
 * the last payment's parameters and listener, and a loading dialog. init stores the credentials
 * and starts an order-query thread; each pay call checks its required arguments, builds a fresh
 * PayParam, records the channel, then starts either an order thread or a JavaScript-enabled
 * WebView page. Results come back through PayResultHandler, which reads payParam and the listener
 * from this object, so a new pay call replaces what an unfinished earlier one would report
 * against.
 */
package com.base.bj.paysdk.utils;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.base.bj.paysdk.domain.PayParam;
import com.base.bj.paysdk.domain.TrPayType;
import com.base.bj.paysdk.listener.PayResultListener;
import com.velnozo.dolphindict.Constants;

/**
 * SDK对外的入口类，全局使用一个单例
 */
public class TrPay
{
    private String appKey;
    private String appSecret;
    
    // sdk 版本号
    private String sdkVersion = "1.2.1";
    
    // 当前操作系统
    private String osName = "android" ;
    
    // activity
    Activity activity;

    // 支付参数
    PayParam payParam ;
    
    // 结果回调类
    private PayResultListener resultListener;
    
    // 支付类型
    private int payType;
    
    // 单例模式对象
    private static TrPay instance;

    // 加载动画对象
    LoadingDialogHelper loadingDialog = new LoadingDialogHelper();

    /**
     * Private, so getInstance is the only way to get an object.
     */
    private TrPay()
    {
    }

    // 单例对象
    public static synchronized TrPay getInstance(Activity activity)
    {
        // Synchronized, so one shared object is created; the activity is overwritten on every
        // call, so later toasts, dialogs and device lookups use the most recent one.
        if (instance == null)
        {
            instance = new TrPay() ;
            instance.setActivity(activity);
        }
        instance.setActivity(activity);
        return instance;
    }
    
    /**
     * Builds a query string of device and app details in a fixed order, starting with an empty
     * devicename; StringBuffer appends a null value as the text null, for example appkey=null
     * before init.
     */
    public String buildParams()
    {
    	StringBuffer bf = new StringBuffer() ;
    	bf.append("devicename=");
    	
        String appKeyStr =  appKey ;
        bf.append("&appkey=");
        bf.append(appKeyStr);
        	
        // deviceid
        String deviceIdStr =  DeviceInfoUtils.getDeviceId(activity);
        bf.append("&deviceid=");
        bf.append(deviceIdStr);
        
        // sdk_version
        String sdkVersionStr =  this.sdkVersion ;
        bf.append("&sdkversion=");
        bf.append(sdkVersionStr);
        
        // os	传递 android
        String osStr =  this.osName ;
        bf.append("&os=");
        bf.append(osStr);
        
        
        // phone_model
        String phoneModelStr =  DeviceInfoUtils.getPhoneModel();
        bf.append("&phonemodel=");
        bf.append(phoneModelStr);
        
        
        // brand
        String brandStr =  DeviceInfoUtils.getBrand();
        bf.append("&brand=");
        bf.append(brandStr);
        
        // ip_address
        String ipAddressStr =  DeviceInfoUtils.getIpAddress();
        bf.append("&ipaddress=");
        bf.append(ipAddressStr);
        
        // app_version
        String appVersionStr =  DeviceInfoUtils.getAppVersion(activity);
        bf.append("&appversion=");
        bf.append(appVersionStr);
        
        // package
        String packageStr =  DeviceInfoUtils.getPackageName(activity);
        bf.append("&package=");
        bf.append(packageStr);
        
        return bf.toString() ;
    }

    /**
     * Each call starts a new thread; nothing stops an earlier one.
     */
    public void startOrderQuery()
    {
    	new OrderQueryThread(this).start();
    }
    private void setActivity(Activity activity)
    {
        this.activity = activity;
    }

    /**
     * Call before paying, because the pay methods copy these credentials into PayParam; an
     * exception from starting the query thread is only printed.
     */
    public void init(String appKey, String appSecret)
    {
        this.appKey = appKey;
        this.appSecret = appSecret;
        
        try
        {
        	startOrderQuery();
		}
        catch(Exception e)
		{
        	e.printStackTrace();
		}
	}

    // 支付宝支付
    public void payByAlipay(String payerId, String orderId, Long amount, String subject, String returnUrl, String remark, PayResultListener listener)
    {
        // Missing required values only log and return, so the listener is never called for that
        // attempt.
        if (payerId == null || orderId == null || amount == null || listener == null)
        {
            Log.e("TrPay", "支付参数有误！");
            return;
        }

        this.resultListener = listener;

        PayParam tempPayParam = new PayParam() ;

        tempPayParam.setPayerId(payerId);
        tempPayParam.setOrderId(orderId);
        tempPayParam.setAmount(amount);
        tempPayParam.setSubject(StringUtils.isBlank(subject) ? "" : subject);
        tempPayParam.setAppKey(StringUtils.isBlank(appSecret) ? "" : appSecret);
        tempPayParam.setNotifyUrl(appKey);
        tempPayParam.setReturnUrl(returnUrl); // 参数可能为空
        tempPayParam.setRemark(remark); // 参数可能为空

        // payType and payParam are set before the order thread starts, so the handler reports
        // against this call.
        payType = TrPayType.TR_PAY_TYPE_ALIPAY.getCode() ;
        this.payParam = tempPayParam ;

        startAlipayOrder();
    }

    // 微信支付
    public void payByWeixin(String payerId, String orderId, Long amount, String subject, String returnUrl, String remark, PayResultListener listener)
    {
        if (payerId == null || orderId == null || amount == null || listener == null)
        {
            Log.e("TrPay", "支付参数有误！");
            return;
        }

        this.resultListener = listener;

        PayParam tempPayParam = new PayParam() ;

        tempPayParam.setPayerId(payerId);
        tempPayParam.setOrderId(orderId);
        tempPayParam.setAmount(amount);
        tempPayParam.setSubject(StringUtils.isBlank(subject) ? "" : subject);
        tempPayParam.setAppKey(StringUtils.isBlank(appSecret) ? "" : appSecret);
        tempPayParam.setNotifyUrl(appKey);
        tempPayParam.setReturnUrl(returnUrl); // 参数可能为空
        tempPayParam.setRemark(remark); // 参数可能为空

        payType = TrPayType.TR_PAY_TYPE_WEIXIN.getCode() ;
        this.payParam = tempPayParam ;
        
        // The page load starts first, then message 6 is posted to progressHandler without waiting
        // for the page.
        openWeixinPay();
        
        sendProgressMessage() ;
    }

    public PayResultListener getResultListener()
    {
        return resultListener ;
    }
    
    /**
     * Built in a field initializer inside getInstance's first call, so it is tied to that calling
     * thread's looper.
     */
    Handler resultHandler = new PayResultHandler(this) ;
    
    private void sendProgressMessage()
    {
        progressHandler.sendEmptyMessage(6);
    }
    
    Handler progressHandler = new ProgressHandler(this) ;
    
    private void startAlipayOrder()
    {
        loadingDialog.show(activity, "正在生成订单...") ;
        AlipayOrderThread mThread = new AlipayOrderThread(this);  
        mThread.start();
    }
    
    WebView webView = null ;
    
    private void openWeixinPay()
    {
        // No caption is passed, so the loading dialog keeps its layout's text.
        loadingDialog.show(activity) ;

        webView = new WebView(activity) ;

        WebSettings webSettings = webView.getSettings();

        //Sets the text encoding name used when decoding html pages.
        webSettings.setDefaultTextEncodingName("UTF-8");

        //Tells the WebView to enable JavaScript execution.
        //default is false.
        webSettings.setJavaScriptEnabled(true);

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setWebChromeClient(new WebChromeClient());
        PayWebViewClient payWebViewClient = new PayWebViewClient(this) ;
        webView.setWebViewClient(payWebViewClient);
        webView.loadUrl(Constants.address("http://h5.sdk.example/h5/pay/wxpay.jsp"));

        // payByWeixin sets payParam before calling here, so this check only matters for other
        // callers, and it runs after the page load has already begun.
        if(this.payParam == null)
        {
            showToast("支付参数不全！");
            return ;
        }

        // Reset for each new payment page.
        payStarted = false ;
    }
    
    boolean payStarted = false ;
    
    String orderNo ;

    /**
     * Each call starts another status thread; nothing prevents two from running at once.
     */
    public void startPolling()
    {
        PayStatusThread mThread = new PayStatusThread(this);  
        mThread.start();
    }
    
    void showToast(String tips)
    {
    	// Toast needs the current activity and a thread with a Looper, such as the main thread.
    	Toast.makeText(activity, tips, Toast.LENGTH_LONG).show();;
    }
}
