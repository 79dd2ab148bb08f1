// Stand-in for the app's backend: /user/* (signed register and login, tokens with expiry, profile, password).
package backend;

import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonObject;

final class Users {
    static final class User {
        int id;
        String username, salt, pwHash, nickname, headIcon, birthday, phoneNumber, email;
        int sex;
        boolean shared;
    }

    private static final Map<String, User> BY_NAME = new HashMap<>();
    private static final Map<Integer, User> BY_ID = new HashMap<>();
    /** token -> {userId, expires} */
    private static final Map<String, long[]> TOKENS = new HashMap<>();
    private static int nextId = 1;

    private Users() {
    }

    static Reply handle(Req r, String name) {
        switch (name) {
            case "register.json": return register(r);
            case "login.json": return login(r);
            case "getUserInfo.json": return Reply.ok(info(auth(r)));
            case "updateUserInfo.json": return updateInfo(r);
            case "updateUserInfoShared.json": {
                User u = auth(r);
                u.shared = r.param("shared") == null || Boolean.parseBoolean(r.param("shared"));
                return Reply.ok(null);
            }
            case "updatePassword.json": return updatePassword(r);
            default: return Reply.notFound();
        }
    }

    /** The user of a request's userId/token headers; anonymous requests fail. */
    static User auth(Req r) {
        User u = optAuth(r);
        if (u == null) {
            throw new Backend.Fail(401, "请先登录");
        }
        return u;
    }

    /** Like auth, but a request without a user (userId -1 or absent) gives null. */
    static User optAuth(Req r) {
        int userId = Backend.toInt(r.header("userId"), -1);
        if (userId <= 0) {
            return null;
        }
        long[] t = TOKENS.get(r.header("token") == null ? "" : r.header("token"));
        if (t == null || t[0] != userId || !BY_ID.containsKey(userId)) {
            throw new Backend.Fail(401, "Token is wrong");
        }
        if (t[1] < System.currentTimeMillis()) {
            throw new Backend.Fail(401, "Token is expires");
        }
        return BY_ID.get(userId);
    }

    static User byId(int id) {
        return BY_ID.get(id);
    }

    /** The sign is MD5 of "?" + the query text before "&sign=", followed by the seed. */
    private static void checkSign(Req r) {
        String q = r.rawQuery == null ? "" : r.rawQuery;
        int i = q.lastIndexOf("&sign=");
        String sign = r.param("sign");
        if (i < 0 || Backend.empty(sign)) {
            throw new Backend.Fail(400, "缺少签名");
        }
        String seed = Backend.seed();
        String raw = "?" + q.substring(0, i);
        if (!sign.equalsIgnoreCase(Backend.md5(raw + seed)) && !sign.equalsIgnoreCase(Backend.md5(Req.decode(raw) + seed))) {
            throw new Backend.Fail(403, "签名错误");
        }
    }

    private static String hash(String salt, String password) {
        return Backend.md5(salt + ":" + password);
    }

    private static Reply register(Req r) {
        checkSign(r);
        String username = r.param("username");
        String password = r.param("password");
        if (Backend.empty(username) || Backend.empty(password)) {
            return Reply.err(400, "用户名和密码不能为空");
        }
        if (BY_NAME.containsKey(username)) {
            return Reply.err(409, "用户名已存在");
        }
        User u = new User();
        u.id = nextId++;
        u.username = username;
        u.salt = Backend.randomHex(8);
        u.pwHash = hash(u.salt, password);
        u.nickname = username.contains("@") ? username.substring(0, username.indexOf('@')) : username;
        u.email = username.contains("@") ? username : null;
        BY_NAME.put(username, u);
        BY_ID.put(u.id, u);
        return Reply.ok(Backend.map("userId", u.id), "注册成功");
    }

    private static Reply login(Req r) {
        checkSign(r);
        User u = BY_NAME.get(r.param("username") == null ? "" : r.param("username"));
        if (u == null) {
            return Reply.err(404, "用户不存在");
        }
        if (!u.pwHash.equals(hash(u.salt, r.param("password") == null ? "" : r.param("password")))) {
            return Reply.err(401, "密码错误");
        }
        String token = Backend.randomHex(16);
        long expires = System.currentTimeMillis() + Backend.tokenLifetimeMs;
        TOKENS.put(token, new long[]{u.id, expires});
        String from = Backend.empty(r.param("from")) ? "email" : r.param("from");
        return Reply.ok(Backend.map("userId", u.id, "token", token, "expires", expires, "from", from,
                "isBindEmail", !Backend.empty(u.email)), "登录成功");
    }

    private static Map<String, Object> info(User u) {
        return Backend.map("id", u.id, "nickname", u.nickname, "headIcon", u.headIcon, "sex", u.sex,
                "birthday", u.birthday, "phoneNumber", u.phoneNumber, "email", u.email,
                "appShared", u.shared, "appDonated", Common.hasDonated(u.id));
    }

    private static Reply updateInfo(Req r) {
        User u = auth(r);
        JsonObject o = r.json();
        if (o.has("headIcon")) u.headIcon = Backend.str(o, "headIcon");
        if (o.has("nickname")) u.nickname = Backend.str(o, "nickname");
        if (o.has("sex")) u.sex = Backend.toInt(Backend.str(o, "sex"), u.sex);
        if (o.has("birthday")) u.birthday = Backend.str(o, "birthday");
        if (o.has("phoneNumber")) u.phoneNumber = Backend.str(o, "phoneNumber");
        if (o.has("email")) u.email = Backend.str(o, "email");
        return Reply.ok(null, "修改成功");
    }

    private static Reply updatePassword(Req r) {
        User u = auth(r);
        if (!u.username.equals(r.param("username"))) {
            return Reply.err(403, "用户名不匹配");
        }
        if (!u.pwHash.equals(hash(u.salt, r.param("oldPassword") == null ? "" : r.param("oldPassword")))) {
            return Reply.err(401, "原密码错误");
        }
        if (Backend.empty(r.param("newPassword"))) {
            return Reply.err(400, "新密码不能为空");
        }
        u.pwHash = hash(u.salt, r.param("newPassword"));
        return Reply.ok("密码已修改", "密码已修改");
    }
}
