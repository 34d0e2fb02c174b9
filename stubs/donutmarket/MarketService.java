// Stand-in for the Donut Market web service (prices.example, push.prices.example, live.talbetro.example and
// modsite.example cannot be reached here): one small HTTP server on a loopback port. The read-only feeds come from a
// data folder's JSON; market rows, portfolios, ratings and chat are kept and worked on for real.
//
//   java -cp ... donutmarket.MarketService DATA_FOLDER [PORT]
//
// Folder: market.json, swings.json, crash.json, stats.json, traders.json, lowrange.json, version.json,
// portfolios.json ([{username, key, investments, sales}]), and history/, points/, depth/, bulk/ with ITEM.json each.
// In history and points files, and as a market item's numeric t, a time at or below zero is that many seconds
// before now, so sample data stays recent.
package donutmarket;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public final class MarketService {
    private static final long DAY = 86_400_000L;

    private final Path data;
    private final HttpServer server;
    private final JsonArray rows = new JsonArray();                       // posted market_history rows
    private final Map<String, JsonObject> portfolios = new LinkedHashMap<>(); // by lower-case name
    private final Map<String, Map<String, Integer>> ratings = new HashMap<>(); // trader -> rater -> stars
    private final List<JsonObject> chat = new ArrayList<>();
    private final List<OutputStream> liveListeners = new CopyOnWriteArrayList<>();
    private final List<OutputStream> chatListeners = new CopyOnWriteArrayList<>();
    private long nextRowId = 1, nextChatId = 1, nextId = 1;

    public MarketService(Path data, int port) throws IOException {
        this.data = data;
        JsonElement seed = read("portfolios.json");
        if (seed != null) for (JsonElement p : seed.getAsJsonArray()) {
            JsonObject o = p.getAsJsonObject();
            if (!o.has("investments")) o.add("investments", new JsonArray());
            if (!o.has("sales")) o.add("sales", new JsonArray());
            portfolios.put(o.get("username").getAsString().toLowerCase(Locale.ROOT), o);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "market-service");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        MarketService service = new MarketService(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Donut Market stand-in on http://127.0.0.1:" + service.port());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean post = ex.getRequestMethod().equals("POST");
            switch (path) {
                case "/live" -> stream(ex, liveListeners, null);
                case "/chat" -> stream(ex, chatListeners, hello());
                case "/db/market_history" -> send(ex, 200, post ? addRows(body) : selectRows(q));
                case "/mod/market" -> send(ex, 200, market());
                case "/mod/history" -> send(ex, 200, relative(byItem("history", q), "t", 1));
                case "/points" -> send(ex, 200, points(q));
                case "/mod/depth" -> send(ex, 200, or(byItem("depth", q), new JsonArray()));
                case "/mod/bulk" -> send(ex, 200, or(byItem("bulk", q), new JsonArray()));
                case "/mod/swings" -> send(ex, 200, or(read("swings.json"), new JsonArray()));
                case "/mod/crash" -> send(ex, 200, or(read("crash.json"), new JsonArray()));
                case "/mod/stats" -> send(ex, 200, or(read("stats.json"), new JsonArray()));
                case "/mod/lowrange" -> send(ex, 200, or(read("lowrange.json"), new JsonArray()));
                case "/mod/traders" -> send(ex, 200, traders(q));
                case "/mod-version.json" -> send(ex, 200, or(read("version.json"), new JsonObject()));
                case "/mod/portfolio" -> send(ex, 200, portfolio(q.getOrDefault("u", "")));
                case "/mod/portfolio/save" -> send(ex, 200, save(JsonParser.parseString(body).getAsJsonObject()));
                case "/mod/rate" -> send(ex, 200, rate(JsonParser.parseString(body).getAsJsonObject()));
                case "/chat/send" -> send(ex, 200, chatSend(JsonParser.parseString(body).getAsJsonObject()));
                case "/chat/del" -> send(ex, 200, chatDelete(Long.parseLong(q.getOrDefault("i", "0"))));
                default -> send(ex, 404, error("Not found"));
            }
        } catch (Exception e) {
            send(ex, 400, error(String.valueOf(e.getMessage())));
        }
    }

    // ---- The read-only feeds ----

    private JsonElement read(String name) throws IOException {
        Path file = data.resolve(name);
        return Files.exists(file) ? JsonParser.parseString(Files.readString(file)) : null;
    }

    private JsonElement byItem(String folder, Map<String, String> q) throws IOException {
        String item = q.getOrDefault("item", "").replaceAll("[^a-z0-9_]", "");
        return item.isEmpty() ? null : read(folder + "/" + item + ".json");
    }

    private static JsonElement or(JsonElement value, JsonElement fallback) {
        return value == null ? fallback : value;
    }

    /** Times at or below zero become that many seconds before now, in the file's unit (1 = seconds, 1000 = ms). */
    private static JsonElement relative(JsonElement root, String field, long unit) {
        if (root == null || !root.isJsonObject() || !root.getAsJsonObject().has(field)) {
            JsonObject empty = new JsonObject();
            empty.add(field, new JsonArray());
            return empty;
        }
        JsonArray t = root.getAsJsonObject().getAsJsonArray(field);
        long now = System.currentTimeMillis() / (1000 / unit);
        for (int i = 0; i < t.size(); i++) {
            long v = t.get(i).getAsLong();
            if (v <= 0) t.set(i, new com.google.gson.JsonPrimitive(now + v * unit));
        }
        return root;
    }

    /** One day of a position's points: {t (ms), p, q}, from points/ITEM.json. */
    private JsonElement points(Map<String, String> q) throws IOException {
        JsonObject all = relative(byItem("points", q), "t", 1000).getAsJsonObject();
        long day = Long.parseLong(q.getOrDefault("day", "0"));
        JsonObject out = new JsonObject();
        for (String f : new String[]{"t", "p", "q"}) out.add(f, new JsonArray());
        JsonArray t = all.getAsJsonArray("t");
        for (int i = 0; i < t.size(); i++) {
            long at = t.get(i).getAsLong();
            if (at < day || at >= day + DAY) continue;
            for (String f : new String[]{"t", "p", "q"}) out.getAsJsonArray(f).add(all.getAsJsonArray(f).get(i));
        }
        return out;
    }

    /** The market file, with each item moved to its newest posted row. */
    private synchronized JsonElement market() throws IOException {
        JsonObject root = or(read("market.json"), new JsonObject()).getAsJsonObject();
        if (!root.has("items")) root.add("items", new JsonArray());
        for (JsonElement el : root.getAsJsonArray("items")) {
            JsonObject item = el.getAsJsonObject();
            if (item.has("t") && item.getAsJsonPrimitive("t").isNumber())
                item.addProperty("t", Instant.now().plusSeconds(item.get("t").getAsLong()).toString());
            JsonObject row = newest(item.get("k").getAsString());
            if (row == null) continue;
            item.add("o", row.get("orders_top3_average"));
            item.add("a", row.get("ah_low"));
            item.add("am", row.get("ah_median"));
            item.add("t", row.get("created_at"));
        }
        return root;
    }

    private synchronized JsonObject newest(String item) {
        for (int i = rows.size() - 1; i >= 0; i--) {
            JsonObject r = rows.get(i).getAsJsonObject();
            if (r.get("item").getAsString().equals(item)) return r;
        }
        return null;
    }

    private JsonElement traders(Map<String, String> q) throws IOException {
        JsonArray all = or(read("traders.json"), new JsonArray()).getAsJsonArray();
        String find = q.getOrDefault("q", "").toLowerCase(Locale.ROOT);
        int offset = Integer.parseInt(q.getOrDefault("o", "0"));
        JsonArray hits = new JsonArray();
        for (JsonElement el : all) {
            JsonObject t = el.getAsJsonObject();
            String name = t.get("username").getAsString();
            if (!name.toLowerCase(Locale.ROOT).contains(find)) continue;
            synchronized (this) {
                Map<String, Integer> r = ratings.get(name.toLowerCase(Locale.ROOT));
                if (r != null) {
                    t.addProperty("rating_avg", r.values().stream().mapToInt(Integer::intValue).average().orElse(0));
                    t.addProperty("rating_count", r.size());
                }
            }
            hits.add(t);
        }
        JsonArray page = new JsonArray();
        for (int i = offset; i < Math.min(hits.size(), offset + 25); i++) page.add(hits.get(i));
        JsonObject out = new JsonObject();
        out.addProperty("total", hits.size());
        out.add("rows", page);
        return out;
    }

    // ---- Market rows and the live stream ----

    private synchronized JsonElement addRows(String body) {
        JsonElement in = JsonParser.parseString(body);
        JsonArray added = new JsonArray();
        for (JsonElement el : in.isJsonArray() ? in.getAsJsonArray() : single(in)) {
            JsonObject r = el.getAsJsonObject().deepCopy();
            r.addProperty("id", nextRowId++);
            if (!r.has("created_at")) r.addProperty("created_at", Instant.now().toString());
            rows.add(r);
            added.add(r);
        }
        push(liveListeners, "data: " + added);
        return added;
    }

    private static JsonArray single(JsonElement el) {
        JsonArray a = new JsonArray();
        a.add(el);
        return a;
    }

    /** created_at=gt.ISO, order=id.asc|id.desc, limit=N, as the mod's fallback poll asks. */
    private synchronized JsonElement selectRows(Map<String, String> q) {
        String after = q.getOrDefault("created_at", "");
        Instant from = after.startsWith("gt.") ? Instant.parse(after.substring(3)) : Instant.EPOCH;
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement el : rows) {
            JsonObject r = el.getAsJsonObject();
            if (Instant.parse(r.get("created_at").getAsString()).isAfter(from)) out.add(r);
        }
        if (q.getOrDefault("order", "id.asc").endsWith("desc")) java.util.Collections.reverse(out);
        int limit = Integer.parseInt(q.getOrDefault("limit", "1000"));
        JsonArray a = new JsonArray();
        out.stream().limit(limit).forEach(a::add);
        return a;
    }

    private void stream(HttpExchange ex, List<OutputStream> listeners, String first) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/event-stream");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        out.write((first == null ? ": hello\n\n" : "data: " + first + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        listeners.add(out);
        try {
            while (listeners.contains(out)) {
                Thread.sleep(15_000);
                write(listeners, out, ": ping");
            }
        } catch (InterruptedException ignored) {
        }
    }

    private void push(List<OutputStream> listeners, String line) {
        for (OutputStream out : listeners) write(listeners, out, line);
    }

    private static void write(List<OutputStream> listeners, OutputStream out, String line) {
        try {
            synchronized (out) {
                out.write((line + "\n\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException e) {
            listeners.remove(out);
        }
    }

    // ---- Portfolios ----

    /** Each position priced at the item's current orders price, all of it filled. */
    private synchronized JsonElement portfolio(String name) throws IOException {
        JsonObject out = new JsonObject();
        out.addProperty("ok", true);
        JsonObject p = portfolios.get(name.toLowerCase(Locale.ROOT));
        out.addProperty("exists", p != null);
        if (p == null) return out;
        out.add("username", p.get("username"));
        Map<String, Double> orders = new HashMap<>();
        for (JsonElement el : market().getAsJsonObject().getAsJsonArray("items")) {
            JsonObject it = el.getAsJsonObject();
            orders.put(it.get("k").getAsString(), it.has("o") && !it.get("o").isJsonNull() ? it.get("o").getAsDouble() : 0);
        }
        JsonArray investments = new JsonArray();
        for (JsonElement el : p.getAsJsonArray("investments")) {
            JsonObject inv = el.getAsJsonObject().deepCopy();
            double price = orders.getOrDefault(inv.get("item").getAsString(), 0.0);
            double qty = inv.get("qty").getAsDouble();
            inv.addProperty("price", price);
            inv.addProperty("filled", price > 0 ? qty : 0);
            inv.addProperty("profit", price > 0 ? (price - inv.get("entry").getAsDouble()) * qty : 0);
            inv.addProperty("priced", price > 0);
            investments.add(inv);
        }
        out.add("investments", investments);
        out.add("sales", p.getAsJsonArray("sales"));
        return out;
    }

    private JsonObject find(JsonArray list, String id) {
        for (JsonElement el : list) if (el.getAsJsonObject().get("id").getAsString().equals(id)) return el.getAsJsonObject();
        return null;
    }

    private synchronized JsonElement save(JsonObject change) {
        JsonObject p = portfolios.get(text(change, "u").toLowerCase(Locale.ROOT));
        if (p == null) return error("No portfolio called " + text(change, "u"));
        if (!p.get("key").getAsString().equals(text(change, "key"))) return error("Wrong portfolio key");
        JsonArray investments = p.getAsJsonArray("investments"), sales = p.getAsJsonArray("sales");
        String op = text(change, "op");
        JsonObject target = op.startsWith("sale_") ? find(sales, text(change, "id")) : find(investments, text(change, "id"));
        if (!op.equals("add") && target == null) return error("Nothing with that id");
        switch (op) {
            case "add" -> {
                JsonObject inv = change.getAsJsonObject("investment").deepCopy();
                inv.addProperty("id", "inv" + nextId++);
                inv.addProperty("createdAt", System.currentTimeMillis());
                investments.add(inv);
            }
            case "edit" -> {
                target.add("entry", change.get("entry"));
                target.add("qty", change.get("qty"));
            }
            case "remove", "sale_remove" -> (op.equals("remove") ? investments : sales).remove(target);
            case "sell" -> {
                double left = target.get("qty").getAsDouble() - change.get("qty").getAsDouble();
                if (left < -1e-9) return error("Quantity is larger than this position");
                if (left <= 1e-9) investments.remove(target);
                else target.addProperty("qty", left);
                JsonObject sale = new JsonObject();
                sale.addProperty("id", "sale" + nextId++);
                sale.add("item", target.get("item"));
                sale.add("entry", change.get("entry"));
                sale.add("exit", change.get("exit"));
                sale.add("qty", change.get("qty"));
                sale.addProperty("soldAt", System.currentTimeMillis());
                sales.add(sale);
            }
            case "sale_edit" -> {
                target.add("entry", change.get("entry"));
                target.add("exit", change.get("exit"));
                target.add("qty", change.get("qty"));
            }
            default -> {
                return error("Unknown change " + op);
            }
        }
        for (JsonElement el : sales) {
            JsonObject s = el.getAsJsonObject();
            s.addProperty("profit", (s.get("exit").getAsDouble() - s.get("entry").getAsDouble()) * s.get("qty").getAsDouble());
        }
        JsonObject ok = new JsonObject();
        ok.addProperty("ok", true);
        return ok;
    }

    /** One rating per rater; answers the trader's new average and count. */
    private synchronized JsonElement rate(JsonObject body) {
        int stars = body.get("stars").getAsInt();
        if (stars < 1 || stars > 5) return error("Stars go from 1 to 5");
        Map<String, Integer> r = ratings.computeIfAbsent(text(body, "u").toLowerCase(Locale.ROOT), k -> new HashMap<>());
        r.put(text(body, "rater"), stars);
        JsonObject ok = new JsonObject();
        ok.addProperty("ok", true);
        ok.addProperty("rating_avg", r.values().stream().mapToInt(Integer::intValue).average().orElse(0));
        ok.addProperty("rating_count", r.size());
        return ok;
    }

    // ---- Chat ----

    private synchronized String hello() {
        JsonObject o = new JsonObject();
        o.addProperty("type", "hello");
        JsonArray msgs = new JsonArray();
        chat.forEach(msgs::add);
        o.add("msgs", msgs);
        return o.toString();
    }

    /** A message from a portfolio's owner: the name (n) and key (p) must match a kept portfolio. */
    private synchronized JsonElement chatSend(JsonObject body) {
        JsonObject p = portfolios.get(text(body, "n").toLowerCase(Locale.ROOT));
        if (p == null || !p.get("key").getAsString().equals(text(body, "p"))) return error("Wrong portfolio name or key");
        String text = text(body, "m").trim();
        if (text.isEmpty() || text.length() > 200) return error("Messages are 1 to 200 characters");
        JsonObject msg = new JsonObject();
        msg.addProperty("i", nextChatId++);
        msg.addProperty("t", System.currentTimeMillis());
        msg.add("n", p.get("username"));
        msg.addProperty("m", text);
        msg.addProperty("g", body.has("g") && body.get("g").getAsBoolean());
        chat.add(msg);
        JsonObject event = msg.deepCopy();
        event.addProperty("type", "msg");
        push(chatListeners, "data: " + event);
        JsonObject ok = new JsonObject();
        ok.addProperty("ok", true);
        ok.add("msg", msg);
        return ok;
    }

    /** A moderator removes a message; listeners get a del event. */
    private synchronized JsonElement chatDelete(long id) {
        chat.removeIf(m -> m.get("i").getAsLong() == id);
        push(chatListeners, "data: {\"type\":\"del\",\"i\":" + id + "}");
        JsonObject ok = new JsonObject();
        ok.addProperty("ok", true);
        return ok;
    }

    // ---- Plumbing ----

    private static String text(JsonObject o, String f) {
        return o.has(f) && !o.get(f).isJsonNull() ? o.get(f).getAsString() : "";
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("ok", false);
        o.addProperty("error", message);
        return o;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static void send(HttpExchange ex, int status, JsonElement body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
