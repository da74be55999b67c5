// Stand-in for the profile services the skin code asks (names to ids, session profiles, textures for a PNG URL), on 127.0.0.1.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * One server for the four requests: GET /mojang/v2/user/NAME (a name's textures in one answer),
 * GET /users/profiles/minecraft/NAME (a name's id), GET /session/minecraft/profile/ID (the signed
 * textures of an id it has handed out), POST /generate/url (textures for a PNG URL, JSON or form).
 * Every valid name has an id made from it; a textures value is base64 JSON naming the skin URL,
 * and its signature is base64 of the value's SHA-256.
 */
public final class ProfileService implements HttpHandler {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private final HttpServer http;
    private final Map<String, String> names = new ConcurrentHashMap<String, String>();

    private ProfileService(HttpServer http) { this.http = http; }

    /** Starts on 127.0.0.1 and a free port. */
    public static ProfileService start() throws IOException {
        ProfileService s = new ProfileService(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        s.http.createContext("/", s);
        s.http.start();
        return s;
    }

    /** The base address every one of the four settings can point at. */
    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String last = path.substring(path.lastIndexOf('/') + 1);
        String answer = null;
        if (path.startsWith("/mojang/v2/user/") && valid(last)) {
            String id = id(last);
            answer = "{\"uuid\":\"" + dashed(id) + "\",\"username\":\"" + last + "\",\"textures\":{\"raw\":" + textures(id, last, skinOf(id)) + "}}";
        } else if (path.startsWith("/users/profiles/minecraft/") && valid(last)) {
            answer = "{\"id\":\"" + id(last) + "\",\"name\":\"" + last + "\"}";
        } else if (path.startsWith("/session/minecraft/profile/") && names.containsKey(last)) {
            answer = "{\"id\":\"" + last + "\",\"name\":\"" + names.get(last) + "\",\"properties\":[" + textures(last, names.get(last), skinOf(last)).replace("{", "{\"name\":\"textures\",") + "]}";
        } else if (path.equals("/generate/url") && "POST".equals(ex.getRequestMethod())) {
            String skin = urlIn(read(ex.getRequestBody()));
            if (skin != null) {
                String id = hex(skin).substring(0, 32);
                answer = "{\"uuid\":\"" + dashed(id) + "\",\"data\":{\"uuid\":\"" + dashed(id) + "\",\"texture\":" + textures(id, "skin", skin).replace("}", ",\"url\":\"" + skin + "\"}") + "}}";
            }
        }
        byte[] out = (answer == null ? "{\"error\":\"Not Found\"}" : answer).getBytes(UTF8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(answer == null ? 404 : 200, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private static boolean valid(String name) { return name.matches("[A-Za-z0-9_]{1,16}"); }

    /** A name's id, the same whatever its case; remembered so the session profile can answer for it. */
    private String id(String name) {
        String id = UUID.nameUUIDFromBytes(("profile:" + name.toLowerCase(Locale.ROOT)).getBytes(UTF8)).toString().replace("-", "");
        names.put(id, name);
        return id;
    }

    private String skinOf(String id) { return url() + "/texture/" + hex(id); }

    private static String dashed(String id) {
        return id.substring(0, 8) + "-" + id.substring(8, 12) + "-" + id.substring(12, 16) + "-" + id.substring(16, 20) + "-" + id.substring(20);
    }

    /** {"value":..., "signature":...} for a profile wearing the skin at that URL. */
    private static String textures(String id, String name, String skin) {
        String json = "{\"profileId\":\"" + id + "\",\"profileName\":\"" + name + "\",\"textures\":{\"SKIN\":{\"url\":\"" + skin + "\"}}}";
        String value = base64(json.getBytes(UTF8));
        return "{\"value\":\"" + value + "\",\"signature\":\"" + base64(sha256(value)) + "\"}";
    }

    /** The url field of a JSON body, or of a form body. */
    private static String urlIn(String body) {
        if (body.startsWith("{")) {
            int at = body.indexOf("\"url\"");
            int open = at < 0 ? -1 : body.indexOf('"', body.indexOf(':', at) + 1);
            int close = open < 0 ? -1 : body.indexOf('"', open + 1);
            return close < 0 ? null : body.substring(open + 1, close).replace("\\\"", "\"").replace("\\\\", "\\");
        }
        for (String pair : body.split("&")) {
            if (pair.startsWith("url=")) {
                try {
                    return URLDecoder.decode(pair.substring(4), "UTF-8");
                } catch (IOException e) {
                    return null;
                }
            }
        }
        return null;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[2048];
        for (int n; (n = in.read(buf)) >= 0; ) out.write(buf, 0, n);
        return new String(out.toByteArray(), UTF8);
    }

    private static byte[] sha256(String s) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(s.getBytes(UTF8));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(String s) {
        StringBuilder b = new StringBuilder();
        for (byte x : sha256(s)) b.append(String.format("%02x", x));
        return b.toString();
    }

    private static String base64(byte[] raw) { return Base64.getEncoder().encodeToString(raw); }
}
