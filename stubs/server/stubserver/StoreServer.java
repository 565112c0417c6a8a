package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the Valnomex store backend, which can't be had here. It listens on 127.0.0.1 only
 * and answers every path the app calls (ValnomexApi, the category URLs, the page files and web pages)
 * from the data files in stubs/data, computing each answer from the request: search filters, category
 * pages, what the calling account owns, free unlocks, bookmarks, guest accounts. It stands in for
 * payment and licences by refusing them: androidCheckoutOrder never accepts a receipt, and nothing
 * grants a licence. State (accounts, unlocks, bookmarks, orders) lives in memory for the server's life.
 * <p>
 * Run: {@code mvn -q test-compile exec:java@stub-server} (port 8321, or -Dstub.port=N).
 * Tests: {@code StoreServer.start(port)} / {@code StoreServer.stop(port)}.
 * <p>
 * Answers are JSON envelopes: {"code":100,"data":...} on success, {"code":N,"error":"text"} otherwise.
 * The account is the one named by the X_VALNOMEX_UID and X_VALNOMEX_TOKEN headers; without a valid
 * pair the caller is anonymous and owns only what accounts.json gives everyone.
 */
public final class StoreServer {
    public static final int DEFAULT_PORT = 8321;
    public static final int OK = 100, BAD_INPUT = 101, ALREADY_OWNED = 102, UNKNOWN_ID = 104,
            NOT_OWNED = 105, NO_ACCOUNT = 106, NOT_FREE = 107, RECEIPT_REFUSED = 108, NO_LICENCE = 109;

    private final HttpServer http;
    private final Path data;
    private final String base;
    private final JsonObject store, issues, xform, settings, accounts;
    private final Map<String, Account> byUid = new HashMap<>();
    private final Map<String, String> nonces = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int guests;

    private static final class Account {
        String token;
        final Set<String> owned = new HashSet<>();
        final Map<String, Integer> bookmarks = new HashMap<>();
    }

    /**
     * Starts the server on 127.0.0.1:port unless this JVM already runs it there. Robolectric loads
     * this class anew in each of its sandboxes, so the running server is kept in the system properties.
     * While another process holds the port (another test run), it waits up to three minutes for it.
     */
    public static synchronized String start(int port) throws IOException, InterruptedException {
        String key = "stubserver." + port;
        for (long deadline = System.currentTimeMillis() + 180_000; !System.getProperties().containsKey(key); ) {
            try {
                System.getProperties().put(key, new StoreServer(port, Paths.get(System.getProperty("stub.data", "stubs/data"))).http);
            } catch (BindException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
        return "http://127.0.0.1:" + port + "/";
    }

    public static synchronized void stop(int port) {
        Object http = System.getProperties().remove("stubserver." + port);
        if (http != null) {
            ((HttpServer) http).stop(0);
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = Integer.parseInt(System.getProperty("stub.port", String.valueOf(DEFAULT_PORT)));
        System.out.println("Stub store server on " + start(port) + " (Ctrl-C stops it)");
    }

    private StoreServer(int port, Path data) throws IOException {
        this.data = data;
        this.base = "http://127.0.0.1:" + port + "/";
        store = load("store.json");
        issues = load("issues.json");
        xform = load("xform.json");
        settings = load("settings.json");
        accounts = load("accounts.json");
        for (JsonElement e : accounts.getAsJsonArray("accounts")) {
            JsonObject a = e.getAsJsonObject();
            newAccount(a.get("uid").getAsString(), a.get("token").getAsString());
            for (JsonElement id : a.getAsJsonArray("owned")) {
                byUid.get(a.get("uid").getAsString()).owned.add(id.getAsString());
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Reads a data file, putting this server's address where it says {base}. */
    private JsonObject load(String name) throws IOException {
        String text = new String(Files.readAllBytes(data.resolve(name)), StandardCharsets.UTF_8);
        return JsonParser.parseString(text.replace("{base}", base)).getAsJsonObject();
    }

    private Account newAccount(String uid, String token) {
        Account account = new Account();
        account.token = token;
        for (JsonElement id : accounts.getAsJsonArray("everyone_owns")) {
            account.owned.add(id.getAsString());
        }
        byUid.put(uid, account);
        return account;
    }

    // ---- request handling ------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            if (path.startsWith("files/") || path.startsWith("web/")) {
                sendFile(ex, path);
                return;
            }
            Map<String, String> p = params(ex);
            Account account = byUid.get(String.valueOf(ex.getRequestHeaders().getFirst("X_VALNOMEX_UID")));
            if (account != null && !account.token.equals(ex.getRequestHeaders().getFirst("X_VALNOMEX_TOKEN"))) {
                account = null;
            }
            JsonObject answer = path.startsWith("category/")
                    ? category(path.substring("category/".length()), p.get("page"), account)
                    : answer(path, p, account);
            if (answer == null) {
                send(ex, 404, "text/plain", ("No such path: /" + path).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JsonObject answer(String path, Map<String, String> p, Account account) {
        switch (path) {
            case "store/index":
                return ok(storeFor(account));
            case "settings/index":
                return ok(settings);
            case "magazine/search":
                return search(p.get("keyword"), p.get("limit"), account);
            case "magazine/findById":
                return findById(p.get("id"), "1".equals(p.get("withAllPageUrls")), "1".equals(p.get("withBookmark")), account);
            case "magazine/searchInMagazine":
                return searchInMagazine(p.get("id"), p.get("keyword"));
            case "hotspot/findByMagazineId":
                return xform(p.get("id"), "hotspots");
            case "textModeArticle/findByMagazineId":
                return xform(p.get("id"), "articles");
            case "textModeArticleCategory/findByMagazineId":
                return xform(p.get("id"), "categories");
            case "purchase/addFreeProduct":
                return addFreeProduct(p.get("id"), account);
            case "purchase/androidCreateOrder":
                return createOrder(p.get("productId"), account);
            case "purchase/androidCheckoutOrder":
                return checkoutOrder(p.get("receipt"), p.get("signature"), p.get("nonce"));
            case "user/createGuestAccount":
                return createGuestAccount();
            case "user/checkLicense":
                return account == null ? error(NO_ACCOUNT, "Not logged in") : error(NO_LICENCE, "No licence is held.");
            case "user/updateBookmark":
                return updateBookmark(p.get("magazineId"), p.get("page"), account);
            case "dynamic/click":
                return ok(null);
            default:
                return null;
        }
    }

    // ---- store and categories ----------------------------------------------------------------

    private JsonObject storeFor(Account account) {
        JsonObject answer = new JsonObject();
        answer.add("panels", store.get("panels"));
        answer.add("headers", store.get("headers"));
        answer.add("buttons", store.get("buttons"));
        JsonArray categories = new JsonArray();
        for (JsonElement c : store.getAsJsonArray("categories")) {
            categories.add(categoryPage(c.getAsJsonObject(), 1, account));
        }
        answer.add("categories", categories);
        return answer;
    }

    private JsonObject category(String id, String page, Account account) {
        for (JsonElement c : store.getAsJsonArray("categories")) {
            if (c.getAsJsonObject().get("id").getAsString().equals(id)) {
                int n = page == null ? 1 : toInt(page);
                return n < 1 ? error(BAD_INPUT, "Invalid page: " + page) : ok(categoryPage(c.getAsJsonObject(), n, account));
            }
        }
        return error(UNKNOWN_ID, "Unknown category: " + id);
    }

    /** One page of a category: its magazines from (page - 1) * page_size on, and the next page's URL. */
    private JsonObject categoryPage(JsonObject c, int page, Account account) {
        String id = c.get("id").getAsString();
        JsonArray ids = c.getAsJsonArray("magazine_ids");
        int size = store.get("page_size").getAsInt();
        JsonArray magazines = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(ids.size(), page * size); i++) {
            magazines.add(magazine(ids.get(i).getAsString(), account));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("id", id);
        answer.addProperty("name", c.get("name").getAsString());
        answer.addProperty("first_url", "category/" + id + "?page=1");
        answer.addProperty("next_url", page * size < ids.size() ? "category/" + id + "?page=" + (page + 1) : null);
        answer.add("magazines", magazines);
        return answer;
    }

    /** A magazine as the store shows it to this account: covers by id, owned or not. */
    private JsonObject magazine(String id, Account account) {
        JsonObject m = store.getAsJsonObject("magazines").getAsJsonObject(id).deepCopy();
        m.addProperty("id", id);
        m.addProperty("low_res_preview_url", base + "files/covers/" + id + "_small.png");
        m.addProperty("preview_url", base + "files/covers/" + id + ".png");
        m.addProperty("cover_url", base + "files/covers/" + id + ".png");
        m.addProperty("is_owned", owns(account, id));
        return m;
    }

    private boolean owns(Account account, String id) {
        if (account != null) {
            return account.owned.contains(id);
        }
        for (JsonElement e : accounts.getAsJsonArray("everyone_owns")) {
            if (e.getAsString().equals(id)) {
                return true;
            }
        }
        return false;
    }

    private boolean known(String id) {
        return id != null && store.getAsJsonObject("magazines").has(id);
    }

    // ---- search ------------------------------------------------------------------------------

    /** Hits are (magazine, page) pairs whose page text holds the keyword, or page 1 when only the name does. */
    private JsonObject search(String keyword, String limit, Account account) {
        if (keyword == null || keyword.trim().isEmpty()) {
            return error(BAD_INPUT, "Missing keyword");
        }
        int max = limit == null ? 20 : toInt(limit);
        if (max < 1) {
            return error(BAD_INPUT, "Invalid limit: " + limit);
        }
        String k = keyword.trim().toLowerCase(Locale.ROOT);
        JsonArray hits = new JsonArray();
        for (String id : store.getAsJsonObject("magazines").keySet()) {
            JsonObject m = magazine(id, account);
            JsonArray texts = issues.has(id) ? issues.getAsJsonObject(id).getAsJsonArray("page_texts") : new JsonArray();
            boolean pageHit = false;
            for (int i = 0; i < texts.size() && hits.size() < max; i++) {
                if (texts.get(i).getAsString().toLowerCase(Locale.ROOT).contains(k)) {
                    hits.add(hit(m, i + 1, texts.get(i).getAsString()));
                    pageHit = true;
                }
            }
            if (!pageHit && hits.size() < max && m.get("name").getAsString().toLowerCase(Locale.ROOT).contains(k)) {
                hits.add(hit(m, 1, m.get("name").getAsString()));
            }
        }
        return ok(hits);
    }

    private JsonObject hit(JsonObject magazine, int page, String description) {
        JsonObject h = magazine.deepCopy();
        String id = h.get("id").getAsString();
        boolean files = issues.has(id);
        h.addProperty("page", page);
        h.addProperty("description", description);
        h.add("thumb_service", one(files ? pageFile(id, "thumbnail", page, "png") : h.get("low_res_preview_url").getAsString()));
        h.add("preview_service", one(files ? pageFile(id, "overlay", page, "png") : h.get("preview_url").getAsString()));
        h.add("image_service", one(h.get("cover_url").getAsString()));
        return h;
    }

    private static JsonObject one(String url) {
        JsonObject map = new JsonObject();
        map.addProperty("1", url);
        return map;
    }

    private JsonObject searchInMagazine(String id, String keyword) {
        if (id == null || keyword == null || keyword.trim().isEmpty()) {
            return error(BAD_INPUT, "Missing id or keyword");
        }
        if (!issues.has(id)) {
            return error(UNKNOWN_ID, "Unknown issue: " + id);
        }
        String k = keyword.trim().toLowerCase(Locale.ROOT);
        JsonArray pages = new JsonArray();
        JsonArray texts = issues.getAsJsonObject(id).getAsJsonArray("page_texts");
        for (int i = 0; i < texts.size(); i++) {
            String text = texts.get(i).getAsString();
            if (text.toLowerCase(Locale.ROOT).contains(k)) {
                pages.add(result(null, "Page " + (i + 1), i + 1, text));
            }
        }
        JsonArray articles = new JsonArray();
        for (JsonElement e : xform.getAsJsonObject(id).getAsJsonArray("articles")) {
            JsonObject a = e.getAsJsonObject();
            String title = a.get("title").getAsString();
            String text = a.has("description") ? a.get("description").getAsString().replaceAll("<[^>]*>", "") : "";
            if ((title + " " + text).toLowerCase(Locale.ROOT).contains(k)) {
                articles.add(result(a.get("id").getAsString(), title, a.get("page").getAsInt(), text));
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("textmode_articles", articles);
        answer.add("pages", pages);
        return ok(answer);
    }

    private static JsonObject result(String id, String title, int page, String description) {
        JsonObject r = new JsonObject();
        r.addProperty("id", id);
        r.addProperty("title", title);
        r.addProperty("page", page);
        r.addProperty("description", description);
        return r;
    }

    // ---- issues ------------------------------------------------------------------------------

    private String pageFile(String id, String kind, int page, String ext) {
        return base + "files/issues/" + id + "/" + kind + "_" + page + "." + ext;
    }

    /** The issue with its page file maps (all pages, or page 1 only) and, if asked, the account's bookmark. */
    private JsonObject findById(String id, boolean allPages, boolean withBookmark, Account account) {
        if (id == null) {
            return error(BAD_INPUT, "Missing id");
        }
        if (!known(id) || !issues.has(id)) {
            return error(UNKNOWN_ID, "Unknown issue: " + id);
        }
        if (!owns(account, id)) {
            return error(NOT_OWNED, "This issue is not in your library.");
        }
        JsonObject m = store.getAsJsonObject("magazines").getAsJsonObject(id);
        JsonObject issue = issues.getAsJsonObject(id).getAsJsonObject("issue").deepCopy();
        int pages = m.get("pages").getAsInt();
        issue.addProperty("id", id);
        issue.addProperty("name", m.get("name").getAsString());
        issue.addProperty("end_page", pages);
        JsonObject overlays = new JsonObject(), previews = new JsonObject(), pdfs = new JsonObject();
        for (int i = 1; i <= (allPages ? pages : 1); i++) {
            overlays.addProperty(String.valueOf(i), pageFile(id, "overlay", i, "png"));
            previews.addProperty(String.valueOf(i), pageFile(id, "thumbnail", i, "png"));
            pdfs.addProperty(String.valueOf(i), pageFile(id, "pdf", i, "pdf"));
        }
        issue.add("overlay_service", overlays);
        issue.add("preview_service", previews);
        issue.add("pdf_service", pdfs);
        if (withBookmark && account != null && account.bookmarks.containsKey(id)) {
            JsonObject bookmark = new JsonObject();
            bookmark.addProperty("page", account.bookmarks.get(id));
            issue.add("bookmark", bookmark);
        }
        return ok(issue);
    }

    private JsonObject xform(String id, String part) {
        if (id == null) {
            return error(BAD_INPUT, "Missing id");
        }
        if (!xform.has(id)) {
            return error(UNKNOWN_ID, "Unknown issue: " + id);
        }
        return ok(xform.getAsJsonObject(id).get(part));
    }

    // ---- accounts, purchases, bookmarks ------------------------------------------------------

    private JsonObject createGuestAccount() {
        String uid = "g" + (++guests);
        newAccount(uid, UUID.randomUUID().toString());
        JsonObject answer = new JsonObject();
        answer.addProperty("uid", uid);
        answer.addProperty("token", byUid.get(uid).token);
        return ok(answer);
    }

    private JsonObject addFreeProduct(String id, Account account) {
        if (account == null) {
            return error(NO_ACCOUNT, "Not logged in");
        }
        if (!known(id)) {
            return error(UNKNOWN_ID, "Unknown issue: " + id);
        }
        if (!"0".equals(store.getAsJsonObject("magazines").getAsJsonObject(id).get("android_product_id").getAsString())) {
            return error(NOT_FREE, "This issue is not free.");
        }
        account.owned.add(id);
        return ok(null);
    }

    /** An order nonce for a magazine or subscription product_id; an owned magazine answers 102. */
    private JsonObject createOrder(String productId, Account account) {
        if (account == null) {
            return error(NO_ACCOUNT, "Not logged in");
        }
        if (productId == null) {
            return error(BAD_INPUT, "Missing productId");
        }
        boolean found = false;
        for (Map.Entry<String, JsonElement> e : store.getAsJsonObject("magazines").entrySet()) {
            if (productId.equals(e.getValue().getAsJsonObject().get("product_id").getAsString())) {
                if (account.owned.contains(e.getKey())) {
                    return error(ALREADY_OWNED, "You already own this issue.");
                }
                found = true;
            }
        }
        for (JsonElement s : store.getAsJsonObject("buttons").getAsJsonArray("android_subscriptions")) {
            found |= productId.equals(s.getAsJsonObject().get("product_id").getAsString());
        }
        if (!found) {
            return error(UNKNOWN_ID, "Unknown product: " + productId);
        }
        long nonce = random.nextLong() & Long.MAX_VALUE;
        nonces.put(String.valueOf(nonce), productId);
        JsonObject answer = new JsonObject();
        answer.addProperty("nonce", nonce);
        return ok(answer);
    }

    /** Stands in for receipt checking: no receipt is ever accepted, so nothing is bought. */
    private JsonObject checkoutOrder(String receipt, String signature, String nonce) {
        if (receipt == null || signature == null || nonce == null) {
            return error(BAD_INPUT, "Missing receipt, signature or nonce");
        }
        if (!nonces.containsKey(nonce)) {
            return error(UNKNOWN_ID, "Unknown order");
        }
        return error(RECEIPT_REFUSED, "The receipt could not be verified.");
    }

    private JsonObject updateBookmark(String id, String page, Account account) {
        if (account == null) {
            return error(NO_ACCOUNT, "Not logged in");
        }
        if (!known(id)) {
            return error(UNKNOWN_ID, "Unknown issue: " + id);
        }
        int n = page == null ? -1 : toInt(page);
        if (n < 1) {
            return error(BAD_INPUT, "Invalid page: " + page);
        }
        account.bookmarks.put(id, n);
        return ok(null);
    }

    // ---- plumbing ----------------------------------------------------------------------------

    private static JsonObject ok(JsonElement data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", OK);
        answer.add("data", data);
        return answer;
    }

    private static JsonObject error(int code, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.addProperty("error", message);
        return answer;
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Query parameters, then form fields of a POST body. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        decode(ex.getRequestURI().getRawQuery(), p);
        decode(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        return p;
    }

    private static void decode(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private void sendFile(HttpExchange ex, String path) throws IOException {
        Path root = data.toAbsolutePath().normalize();
        Path file = root.resolve(path).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", ("No such file: /" + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = file.getFileName().toString();
        String type = name.endsWith(".pdf") ? "application/pdf" : name.endsWith(".png") ? "image/png"
                : name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".html") ? "text/html; charset=utf-8"
                : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(file));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
