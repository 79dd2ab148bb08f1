// Stand-in for the app's backend: one parsed HTTP request (normalised path, query, headers, body).
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

final class Req {
    final String method;
    final String path;
    final String rawQuery;
    final Map<String, String> params;
    final byte[] body;
    private final HttpExchange ex;

    Req(HttpExchange ex) throws IOException {
        this.ex = ex;
        method = ex.getRequestMethod().toUpperCase();
        path = ex.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
        rawQuery = ex.getRequestURI().getRawQuery();
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            body = out.toByteArray();
        }
        params = parse(rawQuery, "&");
        String type = header("Content-Type");
        if (type != null && type.contains("x-www-form-urlencoded")) {
            params.putAll(parse(bodyText(), "&"));
        }
    }

    static Map<String, String> parse(String query, String separators) {
        Map<String, String> m = new HashMap<>();
        if (query == null) {
            return m;
        }
        for (String part : query.split("[" + separators + "]")) {
            int i = part.indexOf('=');
            if (i > 0) {
                m.put(decode(part.substring(0, i)), decode(part.substring(i + 1)));
            } else if (!part.isEmpty()) {
                m.put(decode(part), "");
            }
        }
        return m;
    }

    /** Percent-decoding only ('+' stays '+', as the app does not form-encode its values). */
    static String decode(String s) {
        if (s.indexOf('%') < 0) {
            return s;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                int cp = s.codePointAt(i);
                byte[] b = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
                i += Character.charCount(cp) - 1;
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }

    String param(String key) {
        return params.get(key);
    }

    int intParam(String key, int def) {
        return Backend.toInt(params.get(key), def);
    }

    String header(String name) {
        return ex.getRequestHeaders().getFirst(name);
    }

    String bodyText() {
        return new String(body, StandardCharsets.UTF_8);
    }

    /** The JSON object body; an empty or non-object body gives an empty object. */
    JsonObject json() {
        try {
            JsonElement e = JsonParser.parseString(bodyText());
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }
}
