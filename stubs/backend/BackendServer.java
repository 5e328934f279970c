package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Stand-in for the app's backend (not the real service), its HTTP side: a small HTTP server on 127.0.0.1 built on
 * the JDK's HttpServer and Gson. It routes by path only (the app's many host names are one backend), answers the
 * POST/JSON API with HTTP 200, serves the content (channels, articles, videos, pages, thumbnails, uploaded head
 * portraits) from its own address, and hands the account paths to {@link Accounts}. State lives in memory and
 * starts from seed.json on every start. SMS codes are printed on stdout: "SMS code for <phone> (<purpose>): <code>".
 * Run: java -cp <classes>:gson-2.10.1.jar backend.BackendServer [port]   (default 8080)
 */
public final class BackendServer {
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    record Part(String filename, String type, byte[] data) {}

    /** One request: JSON body (values read as strings), multipart files, the Host it was sent to, the caller's IP. */
    static final class Req {
        final JsonObject body;
        final Map<String, Part> files;
        final String host, ip, query;

        Req(JsonObject body, Map<String, Part> files, String host, String ip, String query) {
            this.body = body;
            this.files = files;
            this.host = host;
            this.ip = ip;
            this.query = query;
        }

        String str(String key) {
            JsonElement e = body.get(key);
            if (e == null || e.isJsonNull()) return null;
            return e.isJsonPrimitive() ? e.getAsString() : e.toString();
        }

        /** "http://" + the Host header: every URL handed out points back at this server as the client reached it. */
        String base() {
            return "http://" + host;
        }
    }

    private record Reply(int code, String type, byte[] body) {}

    private final JsonObject seed;
    private final Accounts accounts;
    private final Map<String, JsonObject> items = new HashMap<>();     // article/video id -> seed entry
    private final Map<String, Integer> rotation = new HashMap<>();     // cid -> /channel calls so far
    private HttpServer server;
    private ExecutorService executor;

    private BackendServer() {
        try (InputStream in = BackendServer.class.getResourceAsStream("seed.json")) {
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("seed.json", e);
        }
        accounts = new Accounts(seed);
        for (JsonElement c : seed.getAsJsonArray("news"))
            for (JsonElement a : c.getAsJsonObject().getAsJsonArray("articles")) items.put(id(a), a.getAsJsonObject());
        for (JsonElement c : seed.getAsJsonArray("videos"))
            for (JsonElement v : c.getAsJsonObject().getAsJsonArray("items")) items.put(id(v), v.getAsJsonObject());
    }

    public static BackendServer start(int port) {
        BackendServer b = new BackendServer();
        try {
            b.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot bind 127.0.0.1:" + port, e);
        }
        b.executor = Executors.newCachedThreadPool();
        b.server.setExecutor(b.executor);
        b.server.createContext("/", b::handle);
        b.server.start();
        return b;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The last SMS code issued for this phone (any purpose), or null: what the console shows, for tests. */
    public synchronized String lastSmsCode(String phone) {
        return accounts.lastSmsCode(phone);
    }

    public static void main(String[] args) {
        BackendServer b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in listening on " + b.baseUrl());
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            Reply reply;
            try {
                Req q = read(ex);
                synchronized (this) {
                    reply = route(ex.getRequestURI().getPath(), q);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply = json(obj("status", Accounts.FAIL, "msg", accounts.text("server_error")));
            }
            if (reply == null) reply = new Reply(404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            ex.getResponseHeaders().set("Content-Type", reply.type());
            ex.sendResponseHeaders(reply.code(), reply.body().length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body());
            }
        } finally {
            ex.close();
        }
    }

    private static Req read(HttpExchange ex) throws IOException {
        byte[] raw = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        JsonObject body = new JsonObject();
        Map<String, Part> files = new HashMap<>();
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (type.toLowerCase().startsWith("multipart/") && boundary.find()) {
            for (Map.Entry<String, Part> p : multipart(raw, boundary.group(1)).entrySet()) {
                if (p.getValue().filename() == null) body.addProperty(p.getKey(), new String(p.getValue().data(), StandardCharsets.UTF_8));
                else files.put(p.getKey(), p.getValue());
            }
        } else {
            try {   // lenient: any content type, anything that is not a JSON object reads as {}
                JsonElement e = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8));
                if (e.isJsonObject()) body = e.getAsJsonObject();
            } catch (RuntimeException ignored) {
                // empty or not JSON
            }
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) host = "127.0.0.1:" + ex.getLocalAddress().getPort();
        String query = ex.getRequestURI().getRawQuery();
        return new Req(body, files, host, ex.getRemoteAddress().getAddress().getHostAddress(), query == null ? "" : query);
    }

    /** Small multipart/form-data parser: name -> part (filename null for text fields). */
    static Map<String, Part> multipart(byte[] raw, String boundary) {
        byte[] data = new byte[raw.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(raw, 0, data, 2, raw.length);
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new LinkedHashMap<>();
        int pos = indexOf(data, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 >= data.length || (data[start] == '-' && data[start + 1] == '-')) break;
            int headEnd = indexOf(data, blank, start);
            int next = headEnd < 0 ? -1 : indexOf(data, delim, headEnd + 4);
            if (next < 0) break;
            String head = new String(data, start, headEnd - start, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("(?i)\\bname=\"([^\"]*)\"").matcher(head);
            Matcher file = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(head);
            Matcher ctype = Pattern.compile("(?im)^content-type:\\s*(\\S+)").matcher(head);
            if (name.find()) parts.put(name.group(1), new Part(file.find() ? file.group(1) : null,
                    ctype.find() ? ctype.group(1) : null, Arrays.copyOfRange(data, headEnd + 4, next)));
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pat, int from) {
        outer:
        for (int i = from; i <= data.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) if (data[i + j] != pat[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- routing

    private Reply route(String path, Req q) {
        JsonObject answer = accounts.handle(path, q);
        if (answer != null) return json(answer);
        switch (path) {
            case "/channels": return json(channels());
            case "/channel": return json(channel(q));
            case "/app-api/app/getChannel": return json(videoChannels());
            case "/app-api/app/getChannelItem": return json(channelItems(q));
            case "/app-api/app/checkAppVersion": return json(checkVersion(q));
            case "/app-api/app/download": return downloadPage(q);
            default: break;
        }
        Matcher m = Pattern.compile("/app-api/static/(\\w+)\\.html").matcher(path);
        if (m.matches() && seed.getAsJsonObject("pages").has(m.group(1)) && !m.group(1).equals("download")) {
            JsonObject p = seed.getAsJsonObject("pages").getAsJsonObject(m.group(1));
            return html(p.get("title").getAsString(), "", strings(p.getAsJsonArray("paragraphs")));
        }
        m = Pattern.compile("/app-api/static/page/(\\w+)\\.html").matcher(path);
        if (m.matches() && items.containsKey(m.group(1))) return itemPage(m.group(1));
        m = Pattern.compile("/app-api/thumb/(\\w+)-(\\d+)\\.png").matcher(path);
        if (m.matches() && items.containsKey(m.group(1)) && Integer.parseInt(m.group(2)) < thumbs(items.get(m.group(1))))
            return new Reply(200, "image/png", png(m.group(1) + m.group(2)));
        m = Pattern.compile("/app-api/upload/([\\w.-]+)").matcher(path);
        if (m.matches() && accounts.uploads.containsKey(m.group(1))) {
            Accounts.Upload u = accounts.uploads.get(m.group(1));
            return new Reply(200, u.type(), u.data());
        }
        return null;
    }

    // ---------------------------------------------------------------- content

    private JsonObject channels() {
        JsonArray list = new JsonArray();
        for (JsonElement c : seed.getAsJsonArray("news"))
            list.add(obj("id", id(c), "name", c.getAsJsonObject().get("name")));
        return obj("message", "ok", "data", obj("channel", list));
    }

    /**
     * The articles of channel cid, rotated by one on every call (there is no page parameter, so load-more gets a
     * new order). A video-channel key answers that channel's videos as articles; an unknown cid, an empty list.
     */
    private JsonObject channel(Req q) {
        String cid = String.valueOf(q.str("cid"));
        JsonArray list = new JsonArray();
        for (JsonElement c : seed.getAsJsonArray("news"))
            if (id(c).equals(cid)) list = c.getAsJsonObject().getAsJsonArray("articles");
        for (JsonElement c : seed.getAsJsonArray("videos"))
            if (c.getAsJsonObject().get("key").getAsString().equals(cid)) list = c.getAsJsonObject().getAsJsonArray("items");
        int shift = rotation.merge(cid, 1, Integer::sum) - 1;
        JsonArray order = new JsonArray();
        JsonObject articles = new JsonObject();
        for (int i = 0; i < list.size(); i++) {
            JsonObject a = list.get((i + shift) % list.size()).getAsJsonObject();
            JsonArray thumbs = new JsonArray();
            for (int t = 0; t < thumbs(a); t++) thumbs.add(obj("url", q.base() + thumbPath(a, t)));
            order.add(obj("id", id(a)));
            articles.add(id(a), obj("title", a.get("title"), "url", q.base() + pagePath(a), "source_name", a.get("source"),
                    "item_type", a.has("item_type") ? a.get("item_type").getAsString() : "1", "thumbnails", thumbs));
        }
        return obj("code", 1, "message", "ok", "data", obj("items", order, "articles", articles));
    }

    private JsonObject videoChannels() {
        JsonArray list = new JsonArray();
        for (JsonElement c : seed.getAsJsonArray("videos"))
            list.add(obj("key", c.getAsJsonObject().get("key"), "value", c.getAsJsonObject().get("value")));
        return obj("ok", "ok", "item", list);
    }

    /** Videos of contentParams.catIds[0], pageSize (20) a page from pageIndex 1; past the end, items []. */
    private JsonObject channelItems(Req q) {
        JsonObject cp = q.body.has("contentParams") && q.body.get("contentParams").isJsonObject()
                ? q.body.getAsJsonObject("contentParams") : q.body;
        Req p = new Req(cp, Map.of(), q.host, q.ip, q.query);
        long page = Math.max(1, num(p.str("pageIndex"), 1)), size = Math.max(1, num(p.str("pageSize"), 20));
        JsonElement cats = cp.get("catIds");
        String cat = cats != null && cats.isJsonArray() && cats.getAsJsonArray().size() > 0
                ? cats.getAsJsonArray().get(0).getAsString() : p.str("catIds");
        JsonArray videos = new JsonArray();
        for (JsonElement c : seed.getAsJsonArray("videos"))
            if (c.getAsJsonObject().get("key").getAsString().equals(cat)) videos = c.getAsJsonObject().getAsJsonArray("items");
        JsonArray out = new JsonArray();
        for (long i = (page - 1) * size; i < Math.min(videos.size(), page * size); i++) {
            JsonObject v = videos.get((int) i).getAsJsonObject();
            out.add(obj("data", obj("id", id(v), "title", v.get("title"), "detailUrl", q.base() + pagePath(v),
                    "thumbUrl", "//" + q.host + thumbPath(v, 0), "source", obj("name", v.get("source")),
                    "updateTime", v.get("updateTime"))));
        }
        return obj("errorCode", 0, "message", "ok", "items", out);
    }

    /** needUpdate when the app's versionCode is lower than the seed's latest version. */
    private JsonObject checkVersion(Req q) {
        JsonObject v = seed.getAsJsonObject("app_version");
        boolean need = num(q.str("versionCode"), 0) < v.get("versionCode").getAsLong();
        String channel = q.str("channel") == null ? "" : q.str("channel");
        String platform = q.str("platform") == null ? "" : q.str("platform");
        return obj("status", Accounts.OK, "msg", accounts.text(need ? "new_version" : "latest"), "needUpdate", need,
                "versionCode", v.get("versionCode"), "versionName", v.get("versionName"),
                "downloadUrl", q.base() + "/app-api/app/download?channel=" + channel + "&platform=" + platform,
                "updateContent", v.get("updateContent"));
    }

    /** The download page; the app's QR code carries the inviter's code as "t=<code>", shown when present. */
    private Reply downloadPage(Req q) {
        JsonObject p = seed.getAsJsonObject("pages").getAsJsonObject("download");
        JsonObject v = seed.getAsJsonObject("app_version");
        List<String> lines = new java.util.ArrayList<>(strings(p.getAsJsonArray("paragraphs")));
        lines.add(v.get("versionName").getAsString() + "：" + v.get("updateContent").getAsString());
        for (String kv : q.query.split("&"))
            if (kv.startsWith("t=") && kv.length() > 2)
                lines.add(accounts.text("invitation_code") + URLDecoder.decode(kv.substring(2), StandardCharsets.UTF_8));
        return html(p.get("title").getAsString(), "", lines);
    }

    private Reply itemPage(String id) {
        JsonObject a = items.get(id);
        StringBuilder images = new StringBuilder();
        for (int t = 0; t < thumbs(a); t++) images.append("<img style=\"width:100%\" src=\"").append(thumbPath(a, t)).append("\">");
        String meta = escape(a.get("source").getAsString())
                + (a.has("updateTime") ? " " + a.get("updateTime").getAsString() : "") + images;
        return html(a.get("title").getAsString(), meta, List.of(a.get("text").getAsString()));
    }

    private static Reply html(String title, String metaHtml, List<String> paragraphs) {
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>")
                .append(escape(title)).append("</title></head><body><h2>").append(escape(title)).append("</h2>");
        if (!metaHtml.isEmpty()) b.append("<div>").append(metaHtml).append("</div>");
        for (String p : paragraphs) b.append("<p>").append(escape(p).replace("\n", "<br>")).append("</p>");
        return new Reply(200, "text/html; charset=utf-8", b.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String pagePath(JsonObject item) {
        return "/app-api/static/page/" + id(item) + ".html";
    }

    private static String thumbPath(JsonObject item, int n) {
        return "/app-api/thumb/" + id(item) + "-" + n + ".png";
    }

    private static int thumbs(JsonObject item) {
        return item.has("thumbs") ? item.get("thumbs").getAsInt() : 1;
    }

    /** A 160x100 PNG: a colour taken from the name, with a lighter band across the middle. */
    static byte[] png(String name) {
        int w = 160, h = 100, rgb = 0x303030 | (name.hashCode() * 0x9E3779B9 & 0xA0A0A0);
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < h; y++) {
                z.write(0);   // filter: none
                int c = y > h / 3 && y < 2 * h / 3 ? rgb | 0x404040 : rgb;
                for (int x = 0; x < w; x++) z.write(new byte[] {(byte) (c >> 16), (byte) (c >> 8), (byte) c});
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {(byte) 137, 'P', 'N', 'G', '\r', '\n', 26, '\n'});
        chunk(out, "IHDR", new byte[] {0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeBytes(intBytes(data.length));
        out.writeBytes(t);
        out.writeBytes(data);
        out.writeBytes(intBytes((int) crc.getValue()));
    }

    private static byte[] intBytes(int v) {
        return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    // ---------------------------------------------------------------- JSON helpers

    private static Reply json(JsonObject o) {
        return new Reply(200, "application/json; charset=utf-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    /** {k1: v1, k2: v2, ...}; JsonElements are added as they are, other values through Gson. */
    static JsonObject obj(Object... kv) {
        return put(new JsonObject(), kv);
    }

    static JsonObject put(JsonObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2)
            o.add((String) kv[i], kv[i + 1] instanceof JsonElement e ? e : GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    /** Lenient number of a string value ("12", "12.0", " 12 "), or def. */
    static long num(String s, long def) {
        try {
            return s == null ? def : (long) Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static String id(JsonElement e) {
        return e.getAsJsonObject().get("id").getAsString();
    }

    private static List<String> strings(JsonArray a) {
        List<String> out = new java.util.ArrayList<>();
        for (JsonElement e : a) out.add(e.getAsString());
        return out;
    }
}
