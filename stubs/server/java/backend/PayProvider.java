// Stand-in for the app's backend: the pay provider's server (order create/query/status, bank list, WeChat H5 page); orders stay unpaid unless a test calls Backend.setPaid.
package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class PayProvider {
    static final class Order {
        String orderNo, orderId, payerId, subject, appKey, deviceId, notifyUrl, returnUrl, remark;
        long amount;
        int payType;
        boolean paid;
    }

    private static final Map<String, Order> ORDERS = new LinkedHashMap<>();
    private static int counter = 1;

    private PayProvider() {
    }

    static Reply handle(Req r) {
        switch (r.path) {
            case "/app/order/create": return create(r);
            case "/app/order/query": {
                String device = r.param("deviceid");
                List<Object> list = new ArrayList<>();
                for (Order o : ORDERS.values()) {
                    if (device != null && device.equals(o.deviceId)) list.add(Backend.map("orderNo", o.orderNo, "trade_state", state(o)));
                }
                return answer(0, "", Backend.map("orders", list));
            }
            case "/app/order/status": {
                Order o = ORDERS.get(r.param("orderNo") == null ? "" : r.param("orderNo"));
                return o == null ? answer(-1, "订单不存在", null) : answer(0, "", Backend.map("trade_state", state(o)));
            }
            case "/app/bank/queryBankList":
                return answer(0, "", Backend.map("banks", Backend.DATA.get("banks")));
            case "/h5/pay/wxpay.jsp": {
                Order o = ORDERS.get(r.param("orderNo") == null ? "" : r.param("orderNo"));
                String body = o == null ? "<p>订单不存在</p>"
                        : "<p>订单 " + o.orderNo + "，金额 " + String.format(java.util.Locale.ROOT, "%.2f", o.amount / 100.0) + " 元</p>"
                        + "<a id=\"pay\" href=\"weixin://wxpay/bizpayurl?pr=" + o.orderNo + "\">打开微信支付</a>"
                        + "<script>location.href=document.getElementById('pay').href;</script>";
                return Reply.text(200, "text/html;charset=utf-8",
                        "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>微信支付</title></head><body>" + body + "</body></html>");
            }
            default: return Reply.notFound();
        }
    }

    private static Reply answer(int status, String tipMsg, Object result) {
        return Reply.json(Backend.map("status", status, "tipMsg", tipMsg, "result", result));
    }

    private static String state(Order o) {
        return o.paid ? "SUCCESS" : "NOTPAY";
    }

    private static Reply create(Req r) {
        long amount;
        try {
            amount = Long.parseLong(r.param("amount") == null ? "" : r.param("amount").trim());
        } catch (NumberFormatException e) {
            amount = -1;
        }
        int payType = r.intParam("paytype", -1);
        String missing = Backend.empty(r.param("orderid")) ? "orderid" : amount <= 0 ? "amount"
                : payType != 1 && payType != 2 ? "paytype" : null;
        if (missing != null) {
            return answer(-1, "参数错误：" + missing, null);
        }
        Order o = new Order();
        o.orderNo = "TR" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%04d", counter++);
        o.orderId = r.param("orderid");
        o.payerId = r.param("payerid");
        o.amount = amount;
        o.subject = Backend.empty(r.param("subject")) ? (Backend.empty(o.payerId) ? "订单" : o.payerId) : r.param("subject");
        o.appKey = r.param("appkey");
        o.deviceId = r.param("deviceid");
        o.notifyUrl = r.param("notifyurl");
        o.returnUrl = r.param("returnurl");
        o.remark = r.param("remark");
        o.payType = payType;
        ORDERS.put(o.orderNo, o);
        String info = "partner=\"2088000000000000\"&seller_id=\"pay@pay.sdk.example\"&out_trade_no=\"" + o.orderNo
                + "\"&subject=\"" + o.subject + "\"&body=\"" + o.subject + "\"&total_fee=\"" + String.format(java.util.Locale.ROOT, "%.2f", amount / 100.0)
                + "\"&service=\"mobile.securitypay.pay\"&payment_type=\"1\"&_input_charset=\"utf-8\"&it_b_pay=\"30m\"";
        info += "&sign=\"" + Backend.md5(info + (o.appKey == null ? "" : o.appKey)) + "\"&sign_type=\"MD5\"";
        return answer(0, "", Backend.map("orderNo", o.orderNo, "orderInfo", info));
    }

    static boolean setPaid(String orderNo) {
        Order o = ORDERS.get(orderNo);
        if (o != null) o.paid = true;
        return o != null;
    }

    /** The paid order carrying a merchant order id, or null. */
    static Order paidOrder(String orderId) {
        for (Order o : ORDERS.values()) {
            if (o.paid && orderId.equals(o.orderId)) return o;
        }
        return null;
    }
}
