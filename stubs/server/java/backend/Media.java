// Stand-in for the app's backend: object storage (OSS path-style PUT/GET, public image URLs), generated audio, plan covers and the update apk.
package backend;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

final class Media {
    private static final String BUCKET = "/media-store/";
    private static final Map<String, byte[]> OBJECTS = new HashMap<>();
    private static final Map<String, String> TYPES = new HashMap<>();

    private Media() {
    }

    static Reply handle(Req r) throws IOException {
        String p = r.path;
        if (p.startsWith(BUCKET) && p.length() > BUCKET.length()) {
            String key = Req.decode(p.substring(BUCKET.length()));
            if (r.method.equals("PUT")) {
                // This stub only checks that an Authorization header is present, unlike real OSS,
                // which verifies the request signature and answers 403 when it does not match.
                if (Backend.empty(r.header("Authorization"))) {
                    return ossError(403, "AccessDenied", "Authorization header is missing");
                }
                OBJECTS.put(key, r.body);
                TYPES.put(key, r.header("Content-Type") == null ? "application/octet-stream" : r.header("Content-Type"));
                return new Reply(200, null, new byte[0])
                        .header("ETag", "\"" + Backend.hex(Backend.md5(r.body)).toUpperCase() + "\"")
                        .header("x-oss-request-id", Backend.randomHex(12).toUpperCase());
            }
            return object(r, key);
        }
        if (p.startsWith("/images/")) {
            String key = Req.decode(p.substring(1));
            if (OBJECTS.containsKey(key)) return object(r, key);
            if (p.startsWith("/images/cover/") && p.endsWith(".png")) {
                return new Reply(200, "image/png", cover(p));
            }
            return Reply.notFound();
        }
        if (isGet(r) && p.startsWith("/audio/") && p.endsWith(".wav")) {
            return new Reply(200, "audio/wav", wav(p));
        }
        if (isGet(r) && p.startsWith("/apk/") && p.endsWith(".apk")) {
            return new Reply(200, "application/vnd.android.package-archive", apk(p));
        }
        return Reply.notFound();
    }

    private static boolean isGet(Req r) {
        return r.method.equals("GET") || r.method.equals("HEAD");
    }

    private static Reply object(Req r, String key) {
        if (!isGet(r)) return Reply.text(405, "text/plain", "Method Not Allowed");
        byte[] b = OBJECTS.get(key);
        return b == null ? ossError(404, "NoSuchKey", "The specified key does not exist.") : new Reply(200, TYPES.get(key), b);
    }

    private static Reply ossError(int status, String code, String msg) {
        String id = Backend.randomHex(12).toUpperCase();
        return Reply.text(status, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code
                + "</Code><Message>" + msg + "</Message><RequestId>" + id + "</RequestId><HostId>media-store</HostId></Error>")
                .header("x-oss-request-id", id);
    }

    /** 0.2 s of a fading sine tone, 8 kHz 16-bit mono PCM; the pitch follows the name. */
    static byte[] wav(String name) {
        int rate = 8000;
        int n = rate / 5;
        double freq = 330 + Math.floorMod(name.hashCode(), 500);
        ByteBuffer b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n * 2).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n * 2);
        for (int i = 0; i < n; i++) {
            b.putShort((short) (Math.sin(2 * Math.PI * freq * i / rate) * 8000 * (n - i) / n));
        }
        return b.array();
    }

    private static byte[] cover(String name) throws IOException {
        BufferedImage img = new BufferedImage(96, 128, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor(Math.floorMod(name.hashCode(), 360) / 360f, 0.5f, 0.85f));
        g.fillRect(0, 0, 96, 128);
        g.setColor(Color.WHITE);
        g.fillRect(12, 84, 72, 8);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static byte[] apk(String name) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("version.txt"));
            zip.write(name.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return out.toByteArray();
    }
}
