// Stand-in for the update hub (the server the app asks for its latest version; it cannot be had here).
// A small server on the JDK's own com.sun.net.httpserver. GET /check?versionCode=<n> answers from the data
// folder (stubs/hub/): hub.json (latestVersionCode, latestVersionName, message, downloadUrl, force,
// announcement, announcementId) read anew on each request, and the reply is signed with hub_private_key.pem,
// the private half of the key the app ships (src/main/res/raw/hub_public_key.pem).
// needUpdate = latestVersionCode > the request's versionCode; force = needUpdate and the file's force flag;
// a downloadUrl starting with "/" is made absolute on this server. Signature: SHA256withRSA, Base64, over
// "name=<length>:<value>\n" for needUpdate, force, latestVersionCode, latestVersionName, message,
// downloadUrl, announcement, announcementId in that order (the app's UpdateParser reads the same).
// Tests start it on 127.0.0.1 port 0; by hand:  java stubs/UpdateHubServer.java [dataDir] [port]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class UpdateHubServer {
    private static final String[] SIGNED = {"needUpdate", "force", "latestVersionCode", "latestVersionName",
            "message", "downloadUrl", "announcement", "announcementId"};

    private final File dataDir;
    private final AtomicInteger checks = new AtomicInteger();
    private volatile PrivateKey otherKey;
    private HttpServer server;
    private ExecutorService pool;

    public UpdateHubServer(File dataDir) {
        this.dataDir = dataDir;
    }

    public void start() throws IOException { start(0); }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "update-hub"); t.setDaemon(true); return t; });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    /** The address the app's hub_url setting takes. */
    public String checkUrl() { return baseUrl() + "/check"; }

    /** Number of /check requests answered. */
    public int checks() { return checks.get(); }

    /** Signs with this key instead of the data folder's (null: the folder's again). */
    public void signWith(PrivateKey key) { otherKey = key; }

    public void stop() {
        if (server != null) server.stop(0);
        if (pool != null) pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        UpdateHubServer s = new UpdateHubServer(new File(args.length > 0 ? args[0] : "stubs/hub"));
        s.start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("update hub stand-in: " + s.checkUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!"/check".equals(ex.getRequestURI().getPath()) || !"GET".equals(ex.getRequestMethod())) {
                send(ex, 404, "{\"message\":\"not found\"}");
                return;
            }
            int versionCode = 0;
            String query = ex.getRequestURI().getQuery();
            for (String part : query == null ? new String[0] : query.split("&")) {
                if (part.startsWith("versionCode=")) versionCode = Integer.parseInt(part.substring(12).trim());
            }
            Map<String, Object> data = readObject(Files.readString(new File(dataDir, "hub.json").toPath()));
            Object code = data.get("latestVersionCode");
            long latest = code instanceof Number ? ((Number) code).longValue() : 0;
            boolean needUpdate = latest > versionCode;
            String url = text(data, "downloadUrl");
            Map<String, Object> reply = new LinkedHashMap<>();
            reply.put("needUpdate", needUpdate);
            reply.put("force", needUpdate && Boolean.TRUE.equals(data.get("force")));
            reply.put("latestVersionCode", latest);
            reply.put("latestVersionName", text(data, "latestVersionName"));
            reply.put("message", text(data, "message"));
            reply.put("downloadUrl", url.startsWith("/") ? baseUrl() + url : url);
            reply.put("announcement", text(data, "announcement"));
            reply.put("announcementId", text(data, "announcementId"));
            StringBuilder signed = new StringBuilder();
            for (String name : SIGNED) {
                String v = String.valueOf(reply.get(name));
                signed.append(name).append('=').append(v.length()).append(':').append(v).append('\n');
            }
            reply.put("signature", sign(signed.toString()));
            checks.incrementAndGet();
            StringBuilder out = new StringBuilder("{");
            for (Map.Entry<String, Object> e : reply.entrySet()) {
                if (out.length() > 1) out.append(',');
                Object v = e.getValue();
                out.append(str(e.getKey())).append(':').append(v instanceof String ? str((String) v) : String.valueOf(v));
            }
            send(ex, 200, out.append('}').toString());
        } catch (Exception e) {
            send(ex, 500, "{\"message\":" + str(String.valueOf(e)) + "}");
        } finally {
            ex.close();
        }
    }

    private static String text(Map<String, Object> data, String name) {
        Object v = data.get(name);
        return v == null ? "" : String.valueOf(v);
    }

    private String sign(String text) throws Exception {
        PrivateKey key = otherKey;
        if (key == null) {
            String pem = Files.readString(new File(dataDir, "hub_private_key.pem").toPath()).replaceAll("-----[A-Z ]+-----|\\s", "");
            key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
        }
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(key);
        s.update(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(s.sign());
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    private static String str(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    /** A flat JSON object: string, whole-number, true/false and null values. */
    private static Map<String, Object> readObject(String json) {
        Map<String, Object> out = new LinkedHashMap<>();
        int[] at = {skip(json, 0)};
        expect(json, at, '{');
        while (json.charAt(at[0]) != '}') {
            String key = readString(json, at);
            expect(json, at, ':');
            char c = json.charAt(at[0]);
            Object value;
            if (c == '"') {
                value = readString(json, at);
            } else {
                int end = at[0];
                while (end < json.length() && ",} \t\r\n".indexOf(json.charAt(end)) < 0) end++;
                String word = json.substring(at[0], end);
                value = word.equals("true") || word.equals("false") ? (Object) Boolean.valueOf(word)
                        : word.equals("null") ? null : (Object) Long.valueOf(word);
                at[0] = skip(json, end);
            }
            out.put(key, value);
            if (json.charAt(at[0]) == ',') at[0] = skip(json, at[0] + 1);
        }
        return out;
    }

    private static String readString(String json, int[] at) {
        if (json.charAt(at[0]) != '"') throw new IllegalArgumentException("expected a string at " + at[0]);
        StringBuilder b = new StringBuilder();
        int i = at[0] + 1;
        for (char c; (c = json.charAt(i)) != '"'; i++) {
            if (c != '\\') { b.append(c); continue; }
            char e = json.charAt(++i);
            if (e == 'u') { b.append((char) Integer.parseInt(json.substring(i + 1, i + 5), 16)); i += 4; }
            else b.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
        }
        at[0] = skip(json, i + 1);
        return b.toString();
    }

    private static void expect(String json, int[] at, char c) {
        if (json.charAt(at[0]) != c) throw new IllegalArgumentException("expected " + c + " at " + at[0]);
        at[0] = skip(json, at[0] + 1);
    }

    private static int skip(String json, int i) {
        while (i < json.length() && Character.isWhitespace(json.charAt(i))) i++;
        return i;
    }
}
