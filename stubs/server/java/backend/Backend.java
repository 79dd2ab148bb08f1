// Stand-in for the app's backend: user, dictionary, training and common APIs, avatar storage and the pay provider, served in-process on a loopback port.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public final class Backend {
    /** Lifetime of a login token in ms (tests may shorten it). */
    public static volatile long tokenLifetimeMs = 2L * 60 * 60 * 1000;
    /** versionCode answered by getLastAppVersion.json. */
    public static volatile int latestVersionCode = 1;

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final Object LOCK = new Object();
    static final SecureRandom RANDOM = new SecureRandom();
    static final JsonObject DATA = load("dict.json");

    private static String base;

    private Backend() {
    }

    /** Starts the server once per JVM and returns its base address, e.g. "http://127.0.0.1:41234". */
    public static synchronized String start() {
        if (base != null) {
            return base;
        }
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend-http");
                t.setDaemon(true);
                return t;
            }));
            server.createContext("/", Backend::handle);
            // the dispatcher thread inherits the daemon flag of the thread that starts the server
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            base = "http://127.0.0.1:" + server.getAddress().getPort();
            return base;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Marks a pay-provider order paid; false when the order is unknown. */
    public static boolean setPaid(String orderNo) {
        synchronized (LOCK) {
            return PayProvider.setPaid(orderNo);
        }
    }

    static String base() {
        return base;
    }

    private static void handle(HttpExchange ex) {
        Reply reply;
        try {
            Req r = new Req(ex);
            synchronized (LOCK) {
                reply = route(r);
            }
        } catch (Fail f) {
            reply = f.reply;
        } catch (Throwable t) {
            t.printStackTrace();
            reply = Reply.text(500, "text/plain", String.valueOf(t));
        }
        reply.send(ex);
    }

    private static Reply route(Req r) throws java.io.IOException {
        String p = r.path;
        if (p.startsWith("/user/")) return Users.handle(r, p.substring(6));
        if (p.startsWith("/dict/")) return Dicts.handle(r, p.substring(6));
        if (p.startsWith("/train/")) return Train.handle(r, p.substring(7));
        if (p.startsWith("/common/")) return Common.handle(r, p.substring(8));
        if (p.startsWith("/app/") || p.startsWith("/h5/")) return PayProvider.handle(r);
        return Media.handle(r);
    }

    // ---- shared helpers ----

    static final class Fail extends RuntimeException {
        final Reply reply;

        Fail(int code, String msg) {
            super(msg, null, false, false);
            this.reply = Reply.err(code, msg);
        }
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static String md5(String text) {
        return hex(md5(text.getBytes(StandardCharsets.UTF_8)));
    }

    static byte[] md5(byte[] b) {
        try {
            return MessageDigest.getInstance("MD5").digest(b);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    /** The app's native seed, through the same class the app uses. */
    static String seed() {
        try {
            return (String) Class.forName("com.velnozo.dolphindict.Seed", true, Backend.class.getClassLoader())
                    .getMethod("seed").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("Seed.seed() unavailable", e);
        }
    }

    static long midnight(long time) {
        ZoneId zone = ZoneId.systemDefault();
        return java.time.Instant.ofEpochMilli(time).atZone(zone).toLocalDate().atStartOfDay(zone).toInstant().toEpochMilli();
    }

    static long today() {
        return LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    static int toInt(String s, int def) {
        try {
            return s == null ? def : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonObject load(String file) {
        try (InputStream in = Backend.class.getResourceAsStream("/server-data/" + file)) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("cannot read /server-data/" + file, e);
        }
    }
}
