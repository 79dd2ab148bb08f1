// Stand-in for Alipay's PayTask (billing stand-in): asks the pay server whether the order is paid; unpaid orders answer "6001". Runs on a worker thread.
package com.alipay.sdk.app;

import android.app.Activity;

import com.velnozo.dolphindict.Constants;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PayTask {
    /**
     * The activity is ignored. This stub opens no Alipay payment page, and showPayLoading has no
     * effect, unlike the real PayTask, which shows the payment screen.
     */
    public PayTask(Activity activity) {
    }

    /** resultStatus "9000" only when the pay server reports the order's trade_state SUCCESS. */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("memo", "支付未完成");
        result.put("result", "");
        Matcher m = Pattern.compile("out_trade_no=\"?([^\"&]*)").matcher(orderInfo == null ? "" : orderInfo);
        if (!m.find()) return result;
        HttpURLConnection conn = null;
        try {
            String url = Constants.address("http://pay.sdk.example/app/order/status?orderNo=" + URLEncoder.encode(m.group(1), "UTF-8"));
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
            }
            JSONObject json = new JSONObject(out.toString("UTF-8"));
            JSONObject r = json.optJSONObject("result");
            if (json.optInt("status", -1) == 0 && r != null && "SUCCESS".equals(r.optString("trade_state"))) {
                result.put("resultStatus", "9000");
                result.put("memo", "");
                result.put("result", orderInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) conn.disconnect();
        }
        return result;
    }
}
