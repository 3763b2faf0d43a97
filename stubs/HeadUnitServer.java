// Stand-in for the car head unit's HTTP API (the device the app talks to; it cannot be had here).
// A small server on the JDK's own com.sun.net.httpserver, serving a data folder (stubs/headunit/):
// recordings under videos/<type>/<dir>/<yyyyMMdd_HHmmss>.mp4 with a JPEG beside each, live FLV streams
// under live/, the unit's configuration (conf.properties) and live values (values.properties).
// Every answer is computed from that folder and the request. When auth is set, every request must carry
// auth=<auth> as a query parameter. Tests start it on 127.0.0.1 port 0; by hand:
//   java stubs/HeadUnitServer.java [dataDir] [port] [auth] [bindHost]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HeadUnitServer {
    private static final Pattern KEY = Pattern.compile("\\d+/[\\w-]+/[\\w-]+");
    private static final Pattern NAME = Pattern.compile("[\\w-]+");
    private static final Pattern TEMPLATE = Pattern.compile("\\[([^\\[\\]]+)]");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");

    private final File dataDir;
    private final String auth;
    private final Map<String, String> values;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;
    private ExecutorService pool;

    public HeadUnitServer(File dataDir, String auth) {
        this.dataDir = dataDir;
        this.auth = auth == null ? "" : auth.trim();
        this.values = Collections.synchronizedMap(readPairs(new File(dataDir, "values.properties")));
    }

    public void start() throws IOException { start("127.0.0.1", 0); }

    public void start(String bindHost, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(bindHost, port), 64);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "head-unit"); t.setDaemon(true); return t; });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public String baseUrl() { return "http://" + server.getAddress().getHostString() + ":" + port(); }

    /** "METHOD /path?query" of every request so far, in arrival order. */
    public List<String> requests() { synchronized (requests) { return new ArrayList<>(requests); } }

    public void stop() {
        if (server != null) server.stop(0);
        if (pool != null) pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        HeadUnitServer s = new HeadUnitServer(new File(args.length > 0 ? args[0] : "stubs/headunit"), args.length > 2 ? args[2] : "");
        s.start(args.length > 3 ? args[3] : "127.0.0.1", args.length > 1 ? Integer.parseInt(args[1]) : 8988);
        System.out.println("head unit stand-in on " + s.baseUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String raw = ex.getRequestURI().getRawQuery();
            requests.add(ex.getRequestMethod() + " " + path + (raw == null ? "" : "?" + raw));
            Map<String, String> q = query(raw);
            if (!auth.isEmpty() && !auth.equals(q.get("auth"))) {
                json(ex, 401, "{\"success\":false,\"message\":" + str(q.containsKey("auth") ? "auth mismatch" : "auth required") + "}");
                return;
            }
            Map<String, String> conf = readPairs(new File(dataDir, "conf.properties"));
            switch (path) {
                case "/api/getConfs": json(ex, 200, object(conf, conf.keySet())); break;
                case "/api/getConf": json(ex, 200, object(conf, Arrays.asList(q.getOrDefault("keys", "").split(",")))); break;
                case "/api/getDiPars": json(ex, 200, "{\"val\":" + str(fill(q.getOrDefault("text", ""))) + "}"); break;
                case "/api/sendCmd": sendCmd(ex, q.getOrDefault("cmd", "").trim()); break;
                case "/api/videoDirs": videoDirs(ex, q); break;
                case "/api/videoFiles": videoFiles(ex, q); break;
                case "/api/videoInfo": videoInfo(ex, q.getOrDefault("key", "")); break;
                case "/api/videoPreview": videoPreview(ex, q); break;
                case "/api/liveCameras": liveCameras(ex, q); break;
                case "/api/videoStream":
                case "/api/videoPlay":
                    if (Arrays.asList(conf.getOrDefault("StreamApi", "").split(",")).contains(path)) stream(ex, path, q.getOrDefault("key", ""));
                    else json(ex, 404, "{\"success\":false,\"message\":" + str("not supported: " + path) + "}");
                    break;
                default:
                    if (path.startsWith("/live/")) live(ex, path.substring(6));
                    else json(ex, 404, "{\"success\":false,\"message\":" + str("no such api: " + path) + "}");
            }
        } catch (IOException e) {
            // client went away mid-body
        } finally {
            ex.close();
        }
    }

    private void sendCmd(HttpExchange ex, String cmd) throws IOException {
        int eq = cmd.indexOf('=');
        if (cmd.isEmpty()) {
            json(ex, 200, "{\"success\":false,\"message\":\"empty command\"}");
        } else if (eq > 0) {
            // name=value sets a live value and answers {success,message}
            String name = cmd.substring(0, eq).trim(), value = cmd.substring(eq + 1).trim();
            values.put(name, value);
            json(ex, 200, "{\"success\":true,\"message\":" + str(name + "=" + value) + "}");
        } else {
            // any other command is read back with its [name] templates filled, as {val}
            json(ex, 200, "{\"val\":" + str(fill(cmd)) + "}");
        }
    }

    private void videoDirs(HttpExchange ex, Map<String, String> q) throws IOException {
        long from = num(q.get("startTime")), to = num(q.get("endTime"));
        StringBuilder out = new StringBuilder("[");
        for (File dir : list(new File(dataDir, "videos/" + q.getOrDefault("type", "0")), true)) {
            long first = Long.MAX_VALUE, last = 0;
            int count = 0;
            for (File f : recordings(dir)) {
                long t = time(f);
                if ((from > 0 && t < from) || (to > 0 && t > to)) continue;
                count++;
                first = Math.min(first, t);
                last = Math.max(last, t);
            }
            if (count == 0) continue;
            if (out.length() > 1) out.append(',');
            out.append("{\"dir\":").append(str(dir.getName())).append(",\"count\":").append(count)
                .append(",\"startTime\":").append(first).append(",\"endTime\":").append(last).append('}');
        }
        json(ex, 200, out.append(']').toString());
    }

    private void videoFiles(HttpExchange ex, Map<String, String> q) throws IOException {
        String type = q.getOrDefault("type", "0"), dir = q.getOrDefault("dir", "");
        StringBuilder out = new StringBuilder("[");
        if (NAME.matcher(type).matches() && NAME.matcher(dir).matches()) {
            for (File f : recordings(new File(dataDir, "videos/" + type + "/" + dir))) {
                if (out.length() > 1) out.append(',');
                out.append(describe(type + "/" + dir + "/" + f.getName().replace(".mp4", ""), f)).append('}');
            }
        }
        json(ex, 200, out.append(']').toString());
    }

    private String describe(String key, File f) {
        return "{\"key\":" + str(key) + ",\"name\":" + str(f.getName()) + ",\"size\":" + f.length() + ",\"time\":" + time(f);
    }

    private void videoInfo(HttpExchange ex, String key) throws IOException {
        File jpg = recording(key, ".jpg");
        if (jpg == null) { missing(ex, key); return; }
        ex.getResponseHeaders().set("Content-Type", "image/jpeg");
        byte[] b = Files.readAllBytes(jpg.toPath());
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
    }

    private void videoPreview(HttpExchange ex, Map<String, String> q) throws IOException {
        String key = q.getOrDefault("key", "");
        File f = recording(key, ".mp4");
        if (f == null) { missing(ex, key); return; }
        String quality = q.getOrDefault("quality", "").isEmpty() ? "origin" : q.get("quality");
        String enc = URLEncoder.encode(key, StandardCharsets.UTF_8);
        json(ex, 200, describe(key, f) + ",\"quality\":" + str(quality) + ",\"thumb\":" + str("/api/videoInfo?key=" + enc)
            + ",\"url\":" + str("/api/videoStream?key=" + enc + ("origin".equals(quality) ? "" : "&quality=" + quality)) + "}");
    }

    private void liveCameras(HttpExchange ex, Map<String, String> q) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "127.0.0.1:" + port());
        String suffix = auth.isEmpty() ? "" : "?auth=" + URLEncoder.encode(auth, StandardCharsets.UTF_8);
        StringBuilder data = new StringBuilder();
        for (File f : list(new File(dataDir, "live"), false)) {
            if (!f.getName().endsWith(".flv")) continue;
            String id = f.getName().substring(0, f.getName().length() - 4);
            if (data.length() > 0) data.append(',');
            data.append("{\"id\":").append(str(id)).append(",\"name\":").append(str(id))
                .append(",\"url\":").append(str(base + "/live/" + f.getName() + suffix)).append('}');
        }
        json(ex, 200, "{\"success\":true,\"data\":[" + data + "]}");
    }

    private void live(HttpExchange ex, String name) throws IOException {
        File f = new File(dataDir, "live/" + name);
        if (!name.endsWith(".flv") || !NAME.matcher(name.substring(0, name.length() - 4)).matches() || !f.isFile()) {
            missing(ex, name);
        } else if (ex.getRequestHeaders().getFirst("Range") != null) {
            json(ex, 416, "{\"success\":false,\"message\":\"a live stream cannot seek\"}");
        } else {
            // a live stream has no length: sent chunked
            ex.getResponseHeaders().set("Content-Type", "video/x-flv");
            ex.sendResponseHeaders(200, 0);
            try (InputStream in = Files.newInputStream(f.toPath()); OutputStream out = ex.getResponseBody()) {
                in.transferTo(out);
            }
        }
    }

    /** /api/videoStream honours Range; /api/videoPlay reports as total only the end of the range it sends. */
    private void stream(HttpExchange ex, String path, String key) throws IOException {
        File f = recording(key, ".mp4");
        if (f == null) { missing(ex, key); return; }
        long total = f.length(), start = 0, end = total - 1;
        boolean head = "HEAD".equals(ex.getRequestMethod());
        String range = ex.getRequestHeaders().getFirst("Range");
        ex.getResponseHeaders().set("Content-Type", "video/mp4");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        int code = 200;
        if (range != null) {
            Matcher m = RANGE.matcher(range.trim());
            if (!m.matches() || (m.group(1).isEmpty() && m.group(2).isEmpty())) { badRange(ex, total); return; }
            if (m.group(1).isEmpty()) {
                start = Math.max(0, total - Long.parseLong(m.group(2)));
            } else {
                start = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) end = Math.min(end, Long.parseLong(m.group(2)));
            }
            if (start >= total || start > end) { badRange(ex, total); return; }
            code = 206;
            long reported = path.endsWith("videoPlay") ? end + 1 : total;
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + reported);
        }
        long length = end - start + 1;
        ex.getResponseHeaders().set("Content-Length", Long.toString(length));
        if (head) { ex.sendResponseHeaders(code, -1); return; }
        ex.sendResponseHeaders(code, length);
        try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(start);
            byte[] buf = new byte[8192];
            for (long left = length; left > 0; ) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0) break;
                out.write(buf, 0, n);
                left -= n;
            }
        }
    }

    private void badRange(HttpExchange ex, long total) throws IOException {
        ex.getResponseHeaders().set("Content-Range", "bytes */" + total);
        ex.sendResponseHeaders(416, -1);
    }

    private void missing(HttpExchange ex, String what) throws IOException {
        json(ex, 404, "{\"success\":false,\"message\":" + str("not found: " + what) + "}");
    }

    private File recording(String key, String ext) {
        if (!KEY.matcher(key).matches()) return null;
        File f = new File(dataDir, "videos/" + key + ext);
        return f.isFile() ? f : null;
    }

    private static List<File> recordings(File dir) {
        List<File> out = new ArrayList<>();
        for (File f : list(dir, false)) if (f.getName().endsWith(".mp4")) out.add(f);
        return out;
    }

    private static List<File> list(File dir, boolean dirs) {
        File[] all = dir.listFiles();
        List<File> out = new ArrayList<>();
        if (all != null) for (File f : all) if (f.isDirectory() == dirs) out.add(f);
        out.sort(null);
        return out;
    }

    /** Recording time in ms from the file name (yyyyMMdd_HHmmss, UTC); the file's mtime for other names. */
    private static long time(File f) {
        try {
            return LocalDateTime.parse(f.getName().substring(0, 15), STAMP).toInstant(ZoneOffset.UTC).toEpochMilli();
        } catch (RuntimeException e) {
            return f.lastModified();
        }
    }

    private String fill(String text) {
        Matcher m = TEMPLATE.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(values.getOrDefault(m.group(1), m.group())));
        return m.appendTail(sb).toString();
    }

    private static String object(Map<String, String> map, Iterable<String> keys) {
        StringBuilder sb = new StringBuilder("{");
        for (String k : keys) {
            if (!map.containsKey(k.trim())) continue;
            if (sb.length() > 1) sb.append(',');
            sb.append(str(k.trim())).append(':').append(str(map.get(k.trim())));
        }
        return sb.append('}').toString();
    }

    private static void json(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
    }

    private static String str(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    private static long num(String s) {
        try { return s == null ? 0 : Long.parseLong(s.trim()); } catch (NumberFormatException e) { return 0; }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq), v = eq < 0 ? "" : part.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    /** name=value lines (UTF-8), '#' comments skipped, order kept. */
    private static Map<String, String> readPairs(File f) {
        Map<String, String> out = new LinkedHashMap<>();
        try {
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                int eq = line.indexOf('=');
                if (line.startsWith("#") || eq <= 0) continue;
                out.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        } catch (IOException e) {
            // no such file: no entries
        }
        return out;
    }
}
