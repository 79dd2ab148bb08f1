// Stand-in for the app's backend: one HTTP answer ({code,msg,data} envelope, plain text or bytes).
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class Reply {
    final int status;
    final String type;
    final byte[] body;
    final Map<String, String> headers = new LinkedHashMap<>();

    Reply(int status, String type, byte[] body) {
        this.status = status;
        this.type = type;
        this.body = body;
    }

    static Reply ok(Object data) {
        return json(Backend.map("code", 200, "msg", "ok", "data", data));
    }

    static Reply ok(Object data, String msg) {
        return json(Backend.map("code", 200, "msg", msg, "data", data));
    }

    static Reply err(int code, String msg) {
        return json(Backend.map("code", code, "msg", msg));
    }

    static Reply json(Object o) {
        return text(200, "application/json;charset=utf-8", Backend.GSON.toJson(o));
    }

    static Reply text(int status, String type, String text) {
        return new Reply(status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    static Reply notFound() {
        return text(404, "text/plain", "Not Found");
    }

    Reply header(String name, String value) {
        headers.put(name, value);
        return this;
    }

    void send(HttpExchange ex) {
        try {
            if (type != null) {
                ex.getResponseHeaders().set("Content-Type", type);
            }
            headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
            boolean noBody = body.length == 0 || "HEAD".equals(ex.getRequestMethod());
            ex.sendResponseHeaders(status, noBody ? -1 : body.length);
            if (!noBody) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            }
        } catch (IOException e) {
            // client went away
        } finally {
            ex.close();
        }
    }
}
