// Stand-in for the app's API server (ServerConnection.homeUrl, "onplay.api.url"): the purchase and
// wish lists and their deletes, the download request and the file download, over HTTPS on
// 127.0.0.1 with its own key, from a small data file (api-server-data.json).
package stubserver;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

@SuppressWarnings("unchecked")
public final class ApiServer {
    // replies in ASCII (other characters escaped), as the app decodes them as EUC-KR
    private static final ObjectMapper JSON = new ObjectMapper().configure(JsonGenerator.Feature.ESCAPE_NON_ASCII, true);
    private static HttpsServer server;
    private static ExecutorService executor;
    private static String baseUrl;
    private static Map<String, Object> data;

    private ApiServer() {}

    /** Starts on a free port; a null or empty dataFile reads the api-server-data.json resource. */
    public static String start(String keystorePath, String password, String dataFile) throws Exception {
        return start(keystorePath, password, dataFile, 0);
    }

    /** Starts on 127.0.0.1:port and returns the base URL, e.g. "https://127.0.0.1:8443". */
    public static synchronized String start(String keystorePath, String password, String dataFile, int port) throws Exception {
        if (server != null) return baseUrl;
        try (InputStream in = dataFile != null && !dataFile.isEmpty() ? Files.newInputStream(Paths.get(dataFile))
                : ApiServer.class.getResourceAsStream("/api-server-data.json")) {
            data = (Map<String, Object>) JSON.readValue(in, Map.class);
        }
        long now = now();
        for (Object u : list(data.get("users")))
            for (Object b : list(((Map<String, Object>) u).get("buy"))) {
                Map<String, Object> buy = (Map<String, Object>) b;
                buy.put("expire_time", now + num(buy.remove("days_left")) * 86400);
            }
        KeyStore ks = KeyStore.getInstance(new File(keystorePath), password.toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ApiServer::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        baseUrl = "https://127.0.0.1:" + server.getAddress().getPort();
        return baseUrl;
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
        baseUrl = null;
    }

    /** java stubserver.ApiServer keystore password [dataFile [port]] */
    public static void main(String[] args) throws Exception {
        System.out.println(start(args[0], args[1], args.length > 2 ? args[2] : null, args.length > 3 ? Integer.parseInt(args[3]) : 0));
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                serveFile(ex);
                return;
            }
            String route = ex.getRequestMethod() + " " + path;
            if (!route.matches("GET /app\\.php/app/(buy|wish)_list/android|POST /app\\.php/app/(buy|wish)_delete/android|POST /ajax\\.php/down/down_action_app/android_app")) {
                send(ex, 404, "");
                return;
            }
            Map<String, String> form = form(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod()))
                form.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            Map<String, Object> req;
            try {
                req = (Map<String, Object>) JSON.readValue(Base64.getMimeDecoder().decode(form.get("data")), Map.class);
            } catch (RuntimeException | IOException e) {
                send(ex, 200, JSON.writeValueAsString(reply("400", "잘못된 요청입니다.", null, null)));
                return;
            }
            Map<String, Object> reply;
            synchronized (ApiServer.class) {
                Map<String, Object> user = user(req);
                if (user == null) reply = reply("401", "로그인 정보가 올바르지 않습니다.", null, null);
                else if (route.endsWith("_list/android")) reply = list(user, path.contains("/buy_") ? "buy" : "wish", form);
                else if (route.endsWith("_delete/android")) reply = delete(user, path.contains("/buy_") ? "buy" : "wish", String.valueOf(req.get("idxs")));
                else reply = download(user, req);
            }
            send(ex, 200, JSON.writeValueAsString(reply));
        } finally {
            ex.close();
        }
    }

    private static Map<String, Object> list(Map<String, Object> user, String kind, Map<String, String> form) {
        List<Object> all = list(user.get(kind));
        long page = Math.max(1, num(form.getOrDefault("page", "1")));
        long size = Math.max(1, num(form.getOrDefault("size", "100")));
        List<Object> items = new ArrayList<>();
        for (int i = (int) ((page - 1) * size); i < all.size() && i < page * size; i++) {
            Map<String, Object> entry = (Map<String, Object>) all.get(i);
            Map<String, Object> bbs = bbs(num(entry.get("bbs_idx")));
            // field names as the app reads a list item (DialogMain.createListModel, ResponseJs.createBbsModel)
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("idx", entry.get("log_idx"));
            item.put("bbs_idx", entry.get("bbs_idx"));
            item.put("bbs_title", bbs.get("title"));
            item.put("thumbnail", bbs.get("thumbnail"));
            item.put("category", bbs.get("category_number"));
            item.put("is_adult", bbs.get("flag_adult"));
            item.put("flag_copy", bbs.get("flag_copy"));
            long fileSize = 0, duration = 0;
            for (Object f : list(bbs.get("files"))) {
                fileSize += num(((Map<String, Object>) f).get("file_size"));
                duration += num(((Map<String, Object>) f).get("duration"));
            }
            item.put("size", fileSize);
            item.put("playtime", duration);
            item.put("display_playtime", (duration / 60) + "분");
            if (kind.equals("buy")) {
                long remain = Math.max(0, num(entry.get("expire_time")) - now());
                item.put("remain_time", remain);
                item.put("display_remain_time", remain == 0 ? "기간만료" : (remain / 86400) + "일 " + (remain % 86400 / 3600) + "시간 남음");
            } else {
                item.put("price", bbs.get("price"));
                item.put("display_price", String.format("%,d캐시", num(bbs.get("price"))));
            }
            items.add(item);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put(kind + "_list", items);
        result.put("page", page);
        result.put("total_count", all.size());
        result.put("total_page", (all.size() + size - 1) / size);
        return reply("200", "success", "result", result);
    }

    /** idxs is the log_idx list the app joins with commas, e.g. "12,15,20". */
    private static Map<String, Object> delete(Map<String, Object> user, String kind, String idxs) {
        List<String> wanted = new ArrayList<>();
        for (String s : idxs.replaceAll("[\\[\\]\" ]", "").split(",")) if (!s.isEmpty()) wanted.add(s);
        int before = list(user.get(kind)).size();
        list(user.get(kind)).removeIf(e -> wanted.contains(String.valueOf(((Map<String, Object>) e).get("log_idx"))));
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("deleted_rows", before - list(user.get(kind)).size());
        return reply("200", "success", "result", result);
    }

    /**
     * Answers the files of bbs_idx (all of them when file_idx is empty). A title the user has not
     * bought yet is bought with the user's cash first.
     */
    private static Map<String, Object> download(Map<String, Object> user, Map<String, Object> req) {
        Map<String, Object> bbs = bbs(num(req.get("bbs_idx")));
        if (bbs == null) return reply("404", "존재하지 않는 자료입니다.", null, null);
        Map<String, Object> bought = null;
        for (Object e : list(user.get("buy")))
            if (num(((Map<String, Object>) e).get("bbs_idx")) == num(bbs.get("bbs_idx"))) bought = (Map<String, Object>) e;
        if (bought == null) {
            if (num(user.get("cash")) < num(bbs.get("price"))) return reply("402", "캐시가 부족합니다.", null, null);
            user.put("cash", num(user.get("cash")) - num(bbs.get("price")));
            long next = 0;
            for (Object u : list(data.get("users")))
                for (String kind : new String[]{"buy", "wish"})
                    for (Object e : list(((Map<String, Object>) u).get(kind))) next = Math.max(next, num(((Map<String, Object>) e).get("log_idx")));
            bought = new LinkedHashMap<>();
            bought.put("log_idx", next + 1);
            bought.put("bbs_idx", bbs.get("bbs_idx"));
            bought.put("regdate", now());
            bought.put("expire_time", now() + num(data.get("rent_days")) * 86400);
            list(user.get("buy")).add(bought);
        }
        if (num(bought.get("expire_time")) <= now()) return reply("410", "이용기간이 만료된 자료입니다.", null, null);
        String fileIdx = String.valueOf(req.get("file_idx"));
        List<Object> records = new ArrayList<>();
        for (Object o : list(bbs.get("files"))) {
            Map<String, Object> f = (Map<String, Object>) o;
            if (!fileIdx.isEmpty() && !fileIdx.equals("null") && num(fileIdx) != num(f.get("file_idx"))) continue;
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("hash", md5(num(f.get("file_idx")), num(f.get("file_size"))));
            r.put("file_idx", f.get("file_idx"));
            r.put("log_idx", bought.get("log_idx"));
            r.put("bbs_idx", bbs.get("bbs_idx"));
            r.put("title", bbs.get("title"));
            r.put("file_name", f.get("file_name"));
            r.put("file_size", f.get("file_size"));
            r.put("duration", f.get("duration"));
            r.put("play_time", f.get("duration"));
            for (String k : new String[]{"thumbnail", "category", "category_number", "flag_adult", "flag_hd", "flag_copy"})
                r.put(k, bbs.get(k));
            r.put("expire_time", bought.get("expire_time"));
            r.put("down_url", baseUrl + "/files/" + f.get("file_idx") + "/" + f.get("file_name") + "?expires=" + (now() + num(data.get("link_seconds"))));
            records.add(r);
        }
        if (records.isEmpty()) return reply("404", "존재하지 않는 파일입니다.", null, null);
        return reply("200", "success", "download", records);
    }

    /**
     * GET /files/{file_idx}/{name}[?expires=epochSeconds]: the file's bytes, made from its index
     * (see content), with Range; 403 once expires has passed, as an expired link.
     */
    private static void serveFile(HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().split("/");
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        Map<String, Object> file = null;
        synchronized (ApiServer.class) {
            for (Object b : list(data.get("bbs")))
                for (Object f : list(((Map<String, Object>) b).get("files")))
                    if (parts.length > 2 && String.valueOf(((Map<String, Object>) f).get("file_idx")).equals(parts[2])) file = (Map<String, Object>) f;
        }
        if (file == null) { send(ex, 404, ""); return; }
        if (q.containsKey("expires") && num(q.get("expires")) < now()) { send(ex, 403, ""); return; }
        long idx = num(file.get("file_idx")), total = num(file.get("file_size")), from = 0, to = total - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        if (range != null && range.startsWith("bytes=")) {
            String[] r = range.substring(6).split("-", 2);
            from = r[0].isEmpty() ? total - num(r[1]) : num(r[0]);
            if (!r[0].isEmpty() && !r[1].isEmpty()) to = Math.min(to, num(r[1]));
            if (from < 0 || from >= total || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + total);
                send(ex, 416, "");
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + total);
        }
        ex.sendResponseHeaders(range != null ? 206 : 200, to - from + 1);
        long delay = num(data.getOrDefault("chunk_delay_ms", 0L));
        try (OutputStream out = ex.getResponseBody()) {
            byte[] buf = new byte[8192];
            for (long pos = from; pos <= to; ) {
                int n = (int) Math.min(buf.length, to - pos + 1);
                for (int i = 0; i < n; i++) buf[i] = content(idx, pos + i);
                out.write(buf, 0, n);
                pos += n;
                if (delay > 0) Thread.sleep(delay);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Byte at offset pos of file idx: the same bytes on every run, so no media files are stored. */
    static byte content(long idx, long pos) {
        return (byte) (pos * 31 + (pos >>> 8) * 7 + idx * 13);
    }

    private static String md5(long idx, long size) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            for (long pos = 0; pos < size; pos++) md.update(content(idx, pos));
            StringBuilder hex = new StringBuilder();
            for (byte b : md.digest()) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, Object> user(Map<String, Object> req) {
        for (Object o : list(data.get("users"))) {
            Map<String, Object> u = (Map<String, Object>) o;
            if (u.get("user_key").equals(req.get("user_key")) && u.get("login_token").equals(req.get("login_token"))) return u;
        }
        return null;
    }

    private static Map<String, Object> bbs(long bbsIdx) {
        for (Object b : list(data.get("bbs")))
            if (num(((Map<String, Object>) b).get("bbs_idx")) == bbsIdx) return (Map<String, Object>) b;
        return null;
    }

    /** {"status":{"code","message"}} plus key: value when key is not null. */
    private static Map<String, Object> reply(String code, String message, String key, Object value) {
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("code", code);
        status.put("message", message);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", status);
        if (key != null) m.put(key, value);
        return m;
    }

    /** Query or form text, URL-decoded as a server does (a '+' is a space). */
    private static Map<String, String> form(String text) {
        Map<String, String> m = new HashMap<>();
        if (text == null) return m;
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) m.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (!body.isEmpty()) ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    private static List<Object> list(Object o) {
        return o == null ? new ArrayList<>() : (List<Object>) o;
    }

    private static long num(Object o) {
        if (o instanceof Number) return ((Number) o).longValue();
        try {
            return Long.parseLong(String.valueOf(o).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Wall-clock seconds; Instant, since Robolectric swaps System.currentTimeMillis for its own clock. */
    private static long now() {
        return Instant.now().getEpochSecond();
    }
}
