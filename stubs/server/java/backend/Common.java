// Stand-in for the app's backend: /common/* (feedback, latest app version, pay records checked against the pay provider, upload credentials).
package backend;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

final class Common {
    static final class Pay {
        int userId, tradeType, goodsId, status, payType;
        String tradeId, tradeName;
        float amount;
        long createTime;
    }

    private static final List<Map<String, Object>> FEEDBACK = new ArrayList<>();
    private static final List<Pay> PAYS = new ArrayList<>();

    private Common() {
    }

    static Reply handle(Req r, String name) {
        switch (name) {
            case "feedback.json": {
                Users.User u = Users.optAuth(r);
                JsonObject o = r.json();
                if (Backend.empty(Backend.str(o, "content"))) {
                    return Reply.err(400, "反馈内容不能为空");
                }
                FEEDBACK.add(Backend.map("content", Backend.str(o, "content"), "addition", Backend.str(o, "addition"),
                        "email", Backend.str(o, "email"), "userId", u != null ? u.id : -1, "createTime", System.currentTimeMillis()));
                return Reply.ok(null, "感谢您的反馈");
            }
            case "getLastAppVersion.json": {
                int v = Backend.latestVersionCode;
                return Reply.ok(Backend.map("versionCode", v, "versionInfo", "版本 " + v + "：修复已知问题，提升稳定性。",
                        "isForce", false, "url", Backend.base() + "/apk/app-" + v + ".apk", "appName", "dolphindict"));
            }
            case "payCallback.json": return payCallback(r);
            case "getPayInfo.json": return payInfo(r);
            case "getAliSTS.json": {
                Users.auth(r);
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                return Reply.ok(Backend.map("AccessKeyId", "STS." + Backend.randomHex(10), "AccessKeySecret", Backend.randomHex(16),
                        "SecurityToken", Backend.randomHex(48), "Expiration", f.format(new Date(System.currentTimeMillis() + 60L * 60 * 1000))));
            }
            default: return Reply.notFound();
        }
    }

    static boolean hasDonated(int userId) {
        return PAYS.stream().anyMatch(p -> p.userId == userId && p.tradeType == 1 && p.status == 2);
    }

    static boolean hasBought(int userId, int bookId) {
        return PAYS.stream().anyMatch(p -> p.userId == userId && p.tradeType == 2 && p.goodsId == bookId && p.status == 2);
    }

    /** Records a payment whose pay-provider order (merchant order id = d-tradeId) is paid; answers plain "success". */
    private static Reply payCallback(Req r) {
        Map<String, String> p = r.params;
        String tradeId = p.get("d-tradeId");
        PayProvider.Order order = Backend.empty(tradeId) ? null : PayProvider.paidOrder(tradeId);
        if (order == null) {
            return Reply.text(200, "text/plain;charset=utf-8", "fail");
        }
        if (PAYS.stream().noneMatch(x -> x.tradeId.equals(tradeId))) {
            Pay pay = new Pay();
            pay.userId = Backend.toInt(p.get("d-userId"), -1);
            pay.tradeId = tradeId;
            pay.tradeName = p.getOrDefault("d-tradeName", "").replace('+', ' ');
            pay.amount = order.amount / 100f;
            pay.tradeType = Backend.toInt(p.get("d-tradeType"), 1);
            pay.goodsId = Backend.toInt(p.get("d-goodsId"), -1);
            pay.status = Backend.toInt(p.get("status"), 2);
            pay.payType = Backend.toInt(p.get("payType"), order.payType);
            pay.createTime = System.currentTimeMillis();
            if (pay.tradeType == 2 && pay.status == 2 && Users.byId(pay.userId) != null) {
                Train.book(pay.goodsId); // an unknown book answers 404
                Train.join(pay.userId, pay.goodsId);
            }
            PAYS.add(pay);
        }
        return Reply.text(200, "text/plain;charset=utf-8", "success");
    }

    private static Reply payInfo(Req r) {
        Users.User u = Users.auth(r);
        int type = r.intParam("tradeType", -1);
        String orderBy = r.param("orderBy") == null ? "" : r.param("orderBy").trim();
        Comparator<Pay> c = orderBy.startsWith("amount") ? Comparator.comparingDouble(p -> p.amount) : Comparator.comparingLong(p -> p.createTime);
        if (orderBy.isEmpty() || orderBy.endsWith("desc") || !(orderBy.startsWith("amount") || orderBy.startsWith("createTime"))) {
            c = c.reversed();
        }
        int offset = Math.max(0, r.intParam("offset", 0));
        int limit = Math.max(0, r.intParam("limit", 20));
        return Reply.ok(PAYS.stream().filter(p -> p.userId == u.id && (type <= 0 || p.tradeType == type)).sorted(c)
                .skip(offset).limit(limit)
                .map(p -> Backend.map("userId", p.userId, "tradeId", p.tradeId, "tradeName", p.tradeName, "amount", p.amount,
                        "tradeType", p.tradeType, "goodsId", p.goodsId, "status", p.status, "payType", p.payType, "createTime", p.createTime))
                .collect(Collectors.toList()));
    }
}
