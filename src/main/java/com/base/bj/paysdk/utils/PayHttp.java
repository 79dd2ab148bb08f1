package com.base.bj.paysdk.utils;

import com.base.bj.paysdk.domain.PayParam;
import com.velnozo.dolphindict.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 支付服务器的订单接口（HttpURLConnection）
 */
final class PayHttp
{
    private static final String ORDER_URL = "http://pay.sdk.example/app/order/";

    /** path 相对 ORDER_URL，例如 "query?..."；返回响应正文 */
    static String request(String method, String path) throws IOException
    {
        // buildParams 的机型等值未编码，空格在请求行里不合法
        URL url = new URL(Constants.address(ORDER_URL + path).replace(" ", "%20"));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(15000);
        try
        {
            if ("POST".equals(method))
            {
                conn.setDoOutput(true);
                conn.getOutputStream().close();
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1; )
            {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        }
        finally
        {
            conn.disconnect();
        }
    }

    /** 为 pay.payParam 创建订单，返回响应的 result：{orderNo, orderInfo} */
    static JSONObject createOrder(TrPay pay, int payType) throws Exception
    {
        PayParam p = pay.payParam;
        String query = pay.buildParams()
                + "&payerid=" + enc(p.getPayerId())
                + "&orderid=" + enc(p.getOrderId())
                + "&amount=" + p.getAmount()
                + "&subject=" + enc(p.getSubject())
                + "&appkey=" + enc(p.getAppKey())
                + "&notifyurl=" + enc(p.getNotifyUrl())
                + "&returnurl=" + enc(p.getReturnUrl())
                + "&remark=" + enc(p.getRemark())
                + "&paytype=" + payType;
        JSONObject json = new JSONObject(request("POST", "create?" + query));
        if (json.getInt("status") != 0)
        {
            throw new IOException(json.optString("tipMsg"));
        }
        return json.getJSONObject("result");
    }

    static String enc(String value) throws UnsupportedEncodingException
    {
        return value == null ? "" : URLEncoder.encode(value, "UTF-8");
    }
}
