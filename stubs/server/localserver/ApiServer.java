// Stands in for the app's business API server (the /api/v2 endpoints of ApiProxy and HttpSend, the pay pages,
// and the pages, images and rule list its configs point at). It keeps its state in memory, seeded from
// server-data.json. Run: java -cp <gson.jar>:<classes> localserver.ApiServer [port=8360] [data file].
package localserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class ApiServer {
    private static final List<String> RAW = Arrays.asList("get_version", "get_advert", "stat", "extend_log", "statistical_event");
    private static final long DAY = 86400000L;

    public static class User {
        public long id, digitalId, inviterId, createdAt, tryBeginAt, expiredAt, setmealExpiredAt;
        public String udid, email = "", password = "", inviteCode, inviter = "", signDay = "";
        public int level = 1, inviteNum, payTimes, setmealType;
        public final List<Map<String, String>> devices = new ArrayList<>();
    }

    public static class Order {
        public int id, pay_amt, state, jump_type;
        public String listid, out_channel, pay_type, pay_url, set_meal_name, coupon_desc, created_at, updated_at;
        public transient long userId;
        public transient int setmealId, couponId, days;
    }

    public static class Coupon {
        public int id, state = 1, usable = 1, source;
        public long user_id;
        public String amount, floor_pay_amount, beg_expired_at, end_expired_at, type, reduce_desc, rule, created_at, updated_at, icon_url;
        public List<Map<String, Object>> amount_array = new ArrayList<>();
        public transient List<Integer> setmealIds = new ArrayList<>();
        public transient long endAt;
    }

    public final Map<Long, User> users = new ConcurrentHashMap<>();
    public final Map<String, Long> tokens = new ConcurrentHashMap<>();
    public final Map<String, String> verifyCodes = new ConcurrentHashMap<>();
    public final List<Order> orders = Collections.synchronizedList(new ArrayList<>());
    public final List<Coupon> coupons = Collections.synchronizedList(new ArrayList<>());
    public final List<Map<String, String>> feedbacks = Collections.synchronizedList(new ArrayList<>());
    public final List<Map<String, String>> uploads = Collections.synchronizedList(new ArrayList<>());
    public final List<Map<String, String>> stats = Collections.synchronizedList(new ArrayList<>());
    public final List<Map<String, String>> logs = Collections.synchronizedList(new ArrayList<>());
    public final List<Map<String, String>> events = Collections.synchronizedList(new ArrayList<>());
    public final List<Map<String, String>> connectReports = Collections.synchronizedList(new ArrayList<>());
    public final Map<Long, Set<Integer>> noticesSeen = new ConcurrentHashMap<>();
    public JsonObject data;
    public File uploadDir;

    private final String rawData;
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private final SecureRandom random = new SecureRandom();
    private byte[] gfwlist;
    private String gfwlistMd5, base, startedAt;
    private HttpServer server;
    private ExecutorService pool;
    private long nextUserId = 1;
    private int nextCouponId = 1, nextOrderId = 1, nextFileId = 1;

    private static class Req {
        Map<String, String> p;
        User u;
        String ip, auth;
        List<Object[]> files = new ArrayList<>();
    }

    public ApiServer(File dataFile) {
        try {
            rawData = new String(Files.readAllBytes(dataFile.toPath()), UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int start(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            base = "http://127.0.0.1:" + server.getAddress().getPort();
            data = JsonParser.parseString(rawData.replace("{base}", base)).getAsJsonObject();
            startedAt = fmt(System.currentTimeMillis());
            for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("images").entrySet()) {
                images.put(e.getKey(), png(Integer.parseInt(e.getValue().getAsString(), 16)));
            }
            StringBuilder rules = new StringBuilder();
            for (JsonElement e : data.getAsJsonArray("gfwlist")) rules.append(e.getAsString()).append('\n');
            gfwlist = rules.toString().getBytes(UTF_8);
            gfwlistMd5 = md5(gfwlist);
            uploadDir = Files.createTempDirectory("apiserver-uploads").toFile();
            pool = Executors.newCachedThreadPool();
            server.setExecutor(pool);
            server.createContext("/", this::handle);
            server.start();
            return server.getAddress().getPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public String baseUrl() {
        return base;
    }

    public static void main(String[] args) {
        ApiServer s = new ApiServer(new File(args.length > 1 ? args[1] : "stubs/server/server-data.json"));
        s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8360);
        System.out.println("API server listening on " + s.baseUrl());
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            boolean post = "POST".equals(ex.getRequestMethod());
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (path.startsWith("/api/v2/") && post) {
                api(ex, path.substring(8), body);
            } else if (path.startsWith("/pay/")) {
                payPage(ex, name, post);
            } else if (path.startsWith("/page/") && data.getAsJsonObject("pages").has(name)) {
                String text = data.getAsJsonObject("pages").get(name).getAsString();
                send(ex, 200, "text/html; charset=utf-8", ("<html><head><title>" + name + "</title></head><body><h1>"
                        + name + "</h1><p>" + text + "</p></body></html>").getBytes(UTF_8));
            } else if (path.startsWith("/img/") && name.endsWith(".png") && images.containsKey(name.substring(0, name.length() - 4))) {
                send(ex, 200, "image/png", images.get(name.substring(0, name.length() - 4)));
            } else if (path.equals("/files/gfwlist.txt")) {
                send(ex, 200, "text/plain; charset=utf-8", gfwlist);
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", "server error".getBytes(UTF_8));
        } finally {
            ex.close();
        }
    }

    private void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }

    private void api(HttpExchange ex, String path, byte[] body) throws IOException {
        Req q = new Req();
        q.ip = ex.getRemoteAddress().getAddress().getHostAddress();
        String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        boolean signOk;
        if (ct.startsWith("multipart/form-data")) {
            q.p = multipart(body, ct, q.files);
            signOk = !q.p.containsKey("sign") || signOf(q.p).equals(q.p.get("sign"));
        } else if (RAW.contains(path)) {
            String s = new String(body, UTF_8);
            int i = s.lastIndexOf("&sign=");
            String src = i < 0 ? s : s.substring(0, i);
            q.p = parse(src, false);
            signOk = i >= 0 && md5((src + "&key=" + signKey()).getBytes(UTF_8)).equals(s.substring(i + 6).trim());
        } else {
            q.p = parse(new String(body, UTF_8), true);
            signOk = signOf(q.p).equals(q.p.get("sign"));
        }
        JsonObject r;
        if (!signOk) {
            r = fail(200001, "Invalid sign");
        } else {
            synchronized (this) {
                Long uid = tokens.get(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
                q.u = uid == null ? null : users.get(uid);
                r = call(q, path);
            }
        }
        if (r == null) {
            send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
            return;
        }
        if (q.auth != null) ex.getResponseHeaders().set("Authorization", q.auth);
        send(ex, 200, "application/json; charset=utf-8", ascii(gson.toJson(r)).getBytes(UTF_8));
    }

    private static String ascii(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.toString();
    }

    private static Map<String, String> parse(String s, boolean decode) {
        Map<String, String> p = new LinkedHashMap<>();
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            p.put(decode ? URLDecoder.decode(k, UTF_8) : k, decode ? URLDecoder.decode(v, UTF_8) : v);
        }
        return p;
    }

    private static Map<String, String> multipart(byte[] body, String ct, List<Object[]> files) {
        String boundary = ct.substring(ct.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
        Map<String, String> p = new LinkedHashMap<>();
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + boundary))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String head = part.substring(0, h), content = part.substring(h + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            String name = attr(head, "name"), fileName = attr(head, "filename");
            if (name == null) continue;
            if (fileName != null) files.add(new Object[]{name, fileName, content.getBytes(ISO_8859_1)});
            else p.put(name, new String(content.getBytes(ISO_8859_1), UTF_8));
        }
        return p;
    }

    private static String attr(String head, String key) {
        Matcher m = Pattern.compile("(?i)[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private String signKey() {
        return data.get("sign_key").getAsString();
    }

    private String signOf(Map<String, String> p) {
        StringBuilder src = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(p).entrySet()) {
            if (e.getKey().equals("sign") || e.getValue() == null) continue;
            if (src.length() > 0) src.append('&');
            src.append(e.getKey()).append('=').append(e.getValue());
        }
        return md5((src + "&key=" + signKey()).getBytes(UTF_8));
    }

    // ---- API ----

    private JsonObject call(Req q, String path) throws IOException {
        switch (path) {
            case "users/auto_login": return autoLogin(q);
            case "users/login": return login(q);
            case "verify_codes": return verifyCode(q);
            case "users/retrieve_password": return retrievePassword(q);
            case "configs": return ok(configs(q.u));
            case "set_meals": return setMeals();
            case "get_notice": return notices(q);
            case "get_version": return ok(data.get("version"));
            case "get_advert": return advert(q);
            case "stat": return record(stats, q);
            case "extend_log": return record(logs, q);
            case "statistical_event": return record(events, q);
            case "files_upload":
            case "multi_files_upload": return upload(q);
            default:
        }
        User u = q.u;
        if (u == null) return fail(200005, "Please log in again");
        switch (path) {
            case "users/info": return ok(userJson(u));
            case "users/email": return bindEmail(q, u);
            case "users/inviter": {
                JsonObject err = applyInviter(u, q.p.getOrDefault("inviter", ""));
                return err != null ? err : ok(userJson(u));
            }
            case "users/password": return changePassword(q, u);
            case "users/devices": return ok(gson.toJsonTree(u.devices));
            case "users/sign": return dailySign(u);
            case "get_node_server": {
                JsonArray list = new JsonArray();
                for (JsonElement n : data.getAsJsonArray("nodes")) list.add(nodeOut(n.getAsJsonObject()));
                return ok(list);
            }
            case "connect_node": return connectNode(q, u);
            case "refresh_node": return refreshNode(q, u);
            case "connect_status_report": return record(connectReports, q);
            case "users/coupons": return userCoupons(q, u);
            case "pay_apply": return payApply(q, u);
            case "get_order": {
                Order o = order(u, q.p.get("listid"));
                return o == null ? fail(200007, "Order not found") : ok(gson.toJsonTree(o));
            }
            case "orders": {
                JsonArray list = new JsonArray();
                synchronized (orders) {
                    for (int i = orders.size() - 1; i >= 0; i--) if (orders.get(i).userId == u.id) list.add(gson.toJsonTree(orders.get(i)));
                }
                return ok(list);
            }
            case "orders/cancel": return cancelOrder(q, u);
            case "google_pay_verify":
            case "google_pay_bind_order":
                return fail(200025, "Google Play purchases cannot be verified by this server; the order stays unpaid");
            case "feedbacks_commit": return record(feedbacks, q);
            default: return null;
        }
    }

    private JsonObject autoLogin(Req q) {
        String udid = q.p.getOrDefault("udid", "");
        if (udid.isEmpty()) return fail(200003, "Missing udid");
        User u = users.get(num(q.p.get("user_id"), -1));
        if (u != null && (!u.password.isEmpty() || u.devices.stream().noneMatch(d -> udid.equals(d.get("udid"))))) u = null;
        if (u == null) u = users.values().stream().filter(x -> udid.equals(x.udid)).findFirst().orElse(null);
        if (u == null) u = newUser(udid);
        return signIn(q, u);
    }

    private JsonObject login(Req q) {
        String account = q.p.getOrDefault("account", "").trim();
        User u = users.values().stream().filter(x -> !account.isEmpty()
                && (account.equalsIgnoreCase(x.email) || account.equals(String.valueOf(x.digitalId)))).findFirst().orElse(null);
        if (u == null || u.password.isEmpty() || !u.password.equals(q.p.get("password"))) {
            return fail(200008, "Wrong account or password");
        }
        return signIn(q, u);
    }

    private JsonObject signIn(Req q, User u) {
        String now = fmt(System.currentTimeMillis()), udid = q.p.getOrDefault("udid", "");
        Map<String, String> d = u.devices.stream().filter(x -> udid.equals(x.get("udid"))).findFirst().orElse(null);
        if (d == null) {
            d = new LinkedHashMap<>();
            d.put("udid", udid);
            d.put("created_at", now);
            u.devices.add(d);
        }
        d.put("device_id", q.p.getOrDefault("device_id", ""));
        d.put("device_name", q.p.getOrDefault("device_name", ""));
        d.put("login_ip", q.ip);
        d.put("updated_at", now);
        q.auth = "Bearer " + randomHex(16);
        tokens.put(q.auth, u.id);
        return ok(userJson(u));
    }

    private User newUser(String udid) {
        long now = System.currentTimeMillis();
        User u = new User();
        u.id = nextUserId++;
        u.digitalId = 10000000 + u.id;
        u.udid = udid;
        do {
            u.inviteCode = randomHex(3).toUpperCase();
        } while (users.values().stream().anyMatch(x -> x.inviteCode.equals(u.inviteCode)));
        u.createdAt = u.tryBeginAt = now;
        u.expiredAt = now + data.get("trial_seconds").getAsLong() * 1000;
        users.put(u.id, u);
        for (JsonElement e : data.getAsJsonArray("coupon_templates")) {
            JsonObject t = e.getAsJsonObject();
            Coupon c = new Coupon();
            c.id = nextCouponId++;
            c.user_id = u.id;
            c.amount = str(t, "amount");
            c.floor_pay_amount = str(t, "floor_pay_amount");
            for (JsonElement ch : data.getAsJsonArray("pay_channels")) {
                if (str(ch.getAsJsonObject(), "pay_type").isEmpty()) continue;
                Map<String, Object> a = new LinkedHashMap<>();
                a.put("out_channel", str(ch.getAsJsonObject(), "out_channel"));
                a.put("amount", t.get("amount").getAsInt());
                c.amount_array.add(a);
            }
            c.endAt = now + t.get("valid_days").getAsLong() * DAY;
            c.beg_expired_at = c.created_at = c.updated_at = fmt(now);
            c.end_expired_at = fmt(c.endAt);
            c.type = str(t, "type");
            c.source = t.get("source").getAsInt();
            c.reduce_desc = str(t, "reduce_desc");
            c.rule = str(t, "rule");
            c.icon_url = str(t, "icon_url");
            for (JsonElement id : t.getAsJsonArray("setmeal_ids")) c.setmealIds.add(id.getAsInt());
            coupons.add(c);
        }
        return u;
    }

    private JsonObject userJson(User u) {
        long now = System.currentTimeMillis();
        boolean vip = vip(u);
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("digital_id", u.digitalId);
        o.addProperty("email", u.email);
        o.addProperty("created_at", fmt(u.createdAt));
        o.addProperty("try_begin_at", fmt(u.tryBeginAt));
        o.addProperty("expired_at", fmt(u.expiredAt));
        o.addProperty("setmeal_expired_at", fmt(u.setmealExpiredAt));
        o.addProperty("level", u.level);
        o.addProperty("setmeal_type", u.setmealType);
        o.addProperty("pay_times", u.payTimes);
        o.addProperty("pwd_set", !u.password.isEmpty());
        o.addProperty("invite_code", u.inviteCode);
        o.addProperty("share_inviter", "");
        o.addProperty("invite_num", u.inviteNum);
        o.addProperty("inviter", u.inviter);
        o.addProperty("inviter_id", u.inviterId);
        o.addProperty("can_sign", vip);
        o.addProperty("has_sign", today().equals(u.signDay));
        o.addProperty("live_duration", Math.max(0, (Math.max(u.expiredAt, vip ? u.setmealExpiredAt : 0) - now) / 1000));
        o.addProperty("vip_duration", vip ? (int) ((u.setmealExpiredAt - now) / DAY) : 0);
        JsonObject urls = data.getAsJsonObject("user_urls");
        o.addProperty("faq_url", str(urls, "faq_url"));
        o.addProperty("telegram_url", str(urls, "telegram_url"));
        o.addProperty("welfare_net", str(urls, "welfare_net"));
        o.addProperty("share_url", str(urls, "share_url") + u.inviteCode);
        return o;
    }

    private JsonObject verifyCode(Req q) {
        String email = q.p.getOrDefault("email", "").trim();
        if (byEmail(email) == null) return fail(200007, "This email is not bound to any account");
        String code = String.format("%06d", random.nextInt(1000000));
        verifyCodes.put(email.toLowerCase(), code);
        System.err.println("[ApiServer] verify code for " + email + ": " + code);
        return ok(JsonNull.INSTANCE);
    }

    private JsonObject retrievePassword(Req q) {
        String email = q.p.getOrDefault("email", "").trim(), pwd = q.p.getOrDefault("new_password", "");
        User u = byEmail(email);
        String code = verifyCodes.get(email.toLowerCase());
        if (u == null || code == null || !code.equals(q.p.get("verify_code"))) return fail(200010, "Wrong verification code");
        if (pwd.isEmpty()) return fail(200003, "Missing new password");
        u.password = pwd;
        verifyCodes.remove(email.toLowerCase());
        return ok(userJson(u));
    }

    private JsonObject bindEmail(Req q, User u) {
        String email = q.p.getOrDefault("email", "").trim(), inviter = q.p.get("inviter");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail(200003, "Invalid email address");
        User other = byEmail(email);
        if (other != null && other != u) return fail(200009, "This email is already bound to another account");
        if (inviter != null && !inviter.isEmpty()) {
            JsonObject err = applyInviter(u, inviter);
            if (err != null) return err;
        }
        String pwd = q.p.get("password");
        if (pwd != null && !pwd.isEmpty()) u.password = pwd;
        u.email = email;
        return ok(userJson(u));
    }

    private JsonObject applyInviter(User u, String code) {
        if (!u.inviter.isEmpty()) return fail(200011, "An invite code has already been entered");
        User x = users.values().stream().filter(v -> v.inviteCode.equalsIgnoreCase(code.trim())).findFirst().orElse(null);
        if (x == null || x == u) return fail(200011, "Invalid invite code");
        u.inviter = x.inviteCode;
        u.inviterId = x.id;
        x.inviteNum++;
        return null;
    }

    private JsonObject changePassword(Req q, User u) {
        String pwd = q.p.getOrDefault("new_password", "");
        if (pwd.isEmpty()) return fail(200003, "Missing new password");
        if (!u.password.isEmpty() && !u.password.equals(q.p.get("password"))) return fail(200017, "Wrong old password");
        u.password = pwd;
        return ok(userJson(u));
    }

    private JsonObject dailySign(User u) {
        if (!vip(u)) return fail(200018, "Only VIP members can sign in");
        if (today().equals(u.signDay)) return fail(200019, "Already signed in today");
        u.setmealExpiredAt += data.getAsJsonObject("configs").get("sign_give_duration").getAsLong() * 1000;
        u.signDay = today();
        return ok(userJson(u));
    }

    private JsonObject connectNode(Req q, User u) {
        boolean vip = vip(u);
        if (!vip && System.currentTimeMillis() >= u.expiredAt) {
            return fail(200046, str(data.getAsJsonObject("configs"), "trial_runout_desc"));
        }
        JsonObject n = node(num(q.p.get("server_id"), -1));
        if (n != null && flag(n, "down")) n = node(n.get("replace_server_id").getAsLong());
        if (n == null || (flag(n, "vip_only") && !vip)) n = defaultNode();
        JsonObject d = new JsonObject();
        d.add("node_info", nodeOut(n));
        d.addProperty("try_begin_at", fmt(u.tryBeginAt));
        d.addProperty("expired_at", fmt(vip ? u.setmealExpiredAt : u.expiredAt));
        return ok(d);
    }

    private JsonObject refreshNode(Req q, User u) {
        if (!vip(u) && System.currentTimeMillis() >= u.expiredAt) return fail(200002, "Your service has expired");
        JsonObject n = node(num(q.p.get("server_id"), -1));
        if (n == null) return fail(200007, "Node not found");
        JsonObject rep = flag(n, "down") ? node(n.get("replace_server_id").getAsLong()) : null;
        JsonObject d = new JsonObject();
        d.addProperty("id", n.get("id").getAsInt());
        d.addProperty("state", rep != null ? 2 : 1);
        d.addProperty("jam_flag", n.get("jam_flag").getAsInt());
        d.addProperty("replace_server_id", rep != null ? rep.get("server_id").getAsInt() : 0);
        d.add("replace_server_node", rep != null ? nodeOut(rep) : JsonNull.INSTANCE);
        return ok(d);
    }

    private JsonObject userCoupons(Req q, User u) {
        int op = (int) num(q.p.get("oper_type"), 1);
        JsonObject plan = op == 2 ? plan(num(q.p.get("setmeal_id"), -1)) : null;
        if (op == 2 && plan == null) return fail(200007, "Plan not found");
        long start = num(q.p.get("gift_start_coupon_id"), 0), now = System.currentTimeMillis();
        JsonArray list = new JsonArray();
        Coupon best = null;
        synchronized (coupons) {
            for (Coupon c : coupons) {
                if (c.user_id != u.id) continue;
                if (c.state == 1 && now > c.endAt) c.state = 4;
                if ((op == 2 || op == 3) && c.state != 1) continue;
                if (op == 3 && c.id <= start) continue;
                c.usable = c.state == 1 && (plan == null || applies(c, plan)) ? 1 : 0;
                if (op == 2 && c.usable == 1 && (best == null || Integer.parseInt(c.amount) > Integer.parseInt(best.amount))) best = c;
                list.add(gson.toJsonTree(c));
            }
        }
        JsonObject r = ok(list);
        r.addProperty("default_coupon_id", best == null ? 0 : best.id);
        return r;
    }

    private JsonObject payApply(Req q, User u) {
        JsonObject plan = plan(num(q.p.get("setmeal_id"), -1)), ch = channel(q.p.get("out_channel"));
        if (plan == null || ch == null) return fail(200007, "Unknown plan or pay channel");
        String out = str(ch, "out_channel");
        int price = plan.get("sale_price").getAsInt();
        for (JsonElement e : plan.getAsJsonArray("sale_price_array")) {
            if (out.equals(str(e.getAsJsonObject(), "out_channel"))) price = e.getAsJsonObject().get("sale_price").getAsInt();
        }
        Coupon c = null;
        String couponId = q.p.get("coupon_id");
        if (couponId != null && !couponId.isEmpty()) {
            c = coupons.stream().filter(x -> x.user_id == u.id && x.id == num(couponId, -1)).findFirst().orElse(null);
            if (c == null || c.state != 1 || System.currentTimeMillis() > c.endAt || !applies(c, plan)) return fail(200022, "This coupon cannot be used");
            for (Map<String, Object> a : c.amount_array) if (out.equals(a.get("out_channel"))) price -= (Integer) a.get("amount");
        }
        if (num(q.p.get("pay_amt"), -1) != price) return fail(200022, "The amount does not match the plan; please refresh");
        String now = fmt(System.currentTimeMillis());
        Order o = new Order();
        o.id = nextOrderId++;
        o.listid = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%04d", o.id % 10000);
        o.pay_amt = price;
        o.out_channel = out;
        o.pay_type = str(ch, "pay_type");
        o.jump_type = ch.get("jump_type").getAsInt();
        o.pay_url = base + "/pay/" + o.listid;
        o.set_meal_name = str(plan, "name");
        o.coupon_desc = c == null ? "" : c.reduce_desc;
        o.state = 2;
        o.created_at = o.updated_at = now;
        o.userId = u.id;
        o.setmealId = plan.get("id").getAsInt();
        o.days = plan.get("days").getAsInt();
        if (c != null) {
            o.couponId = c.id;
            c.state = 3;
            c.updated_at = now;
        }
        orders.add(o);
        JsonObject r = ok(gson.toJsonTree(o));
        r.addProperty("listid", o.listid);
        r.addProperty("jump_type", o.jump_type);
        r.addProperty("pay_url", o.pay_url);
        r.addProperty("pay_type", o.pay_type);
        r.addProperty("out_channel", o.out_channel);
        r.addProperty("pay_amt", String.valueOf(o.pay_amt));
        return r;
    }

    private JsonObject cancelOrder(Req q, User u) {
        long id = num(q.p.get("id"), -1);
        Order o = orders.stream().filter(x -> x.userId == u.id && x.id == id).findFirst().orElse(null);
        if (o == null) return fail(200007, "Order not found");
        if (o.state != 2) return fail(200026, "Only unpaid orders can be cancelled");
        o.state = 5;
        o.updated_at = fmt(System.currentTimeMillis());
        coupons.stream().filter(c -> c.id == o.couponId && c.state == 3).forEach(c -> c.state = 1);
        return ok(JsonNull.INSTANCE);
    }

    private JsonObject configs(User u) {
        JsonObject c = data.getAsJsonObject("configs").deepCopy();
        if (c.get("test_speed_websites").isJsonArray()) c.addProperty("test_speed_websites", gson.toJson(c.get("test_speed_websites")));
        c.addProperty("gfwlist_md5", gfwlistMd5);
        c.addProperty("is_proxy_paid", u != null && orders.stream().anyMatch(o -> o.userId == u.id && o.state == 3) ? 1 : 0);
        return c;
    }

    private JsonObject setMeals() {
        JsonArray plans = data.getAsJsonArray("set_meals").deepCopy();
        for (JsonElement e : plans) {
            e.getAsJsonObject().addProperty("created_at", startedAt);
            e.getAsJsonObject().addProperty("updated_at", startedAt);
        }
        JsonArray chs = data.getAsJsonArray("pay_channels");
        JsonObject def = chs.get(0).getAsJsonObject();
        for (JsonElement e : chs) {
            if (e.getAsJsonObject().get("is_default").getAsInt() == 1) def = e.getAsJsonObject();
        }
        // Channels come only as the list that orders use; the older string form stays empty.
        JsonObject r = ok(plans);
        r.addProperty("out_channel", "");
        r.addProperty("default_out_channel", "");
        r.add("zf_out_channel", chs);
        r.add("default_zf_out_channel", def);
        return r;
    }

    /** Each user gets each notice (by its place in the data) once per server run. */
    private JsonObject notices(Req q) {
        JsonArray list = new JsonArray(), all = data.getAsJsonArray("notices");
        Set<Integer> seen = noticesSeen.computeIfAbsent(q.u == null ? 0L : q.u.id, k -> new HashSet<>());
        for (int i = 0; i < all.size(); i++) {
            JsonObject n = all.get(i).getAsJsonObject();
            if (str(n, "notice_type").equals(q.p.getOrDefault("notice_type", "4")) && seen.add(i)) list.add(n);
        }
        return ok(list);
    }

    private JsonObject advert(Req q) {
        JsonElement ad = data.getAsJsonObject("ads").get(q.p.getOrDefault("advert_type", ""));
        if (ad != null) return ok(ad);
        JsonObject none = new JsonObject();
        none.addProperty("ad_from", 0);
        none.add("ad_list", new JsonArray());
        return ok(none);
    }

    private JsonObject record(List<Map<String, String>> list, Req q) {
        Map<String, String> m = new LinkedHashMap<>(q.p);
        m.remove("sign");
        if (q.u != null) m.put("user_id", String.valueOf(q.u.id));
        m.put("time", fmt(System.currentTimeMillis()));
        list.add(m);
        return ok(JsonNull.INSTANCE);
    }

    private JsonObject upload(Req q) throws IOException {
        if (q.files.isEmpty()) return fail(200003, "No file uploaded");
        List<String> names = new ArrayList<>();
        for (Object[] f : q.files) {
            String name = "f" + nextFileId++ + "_" + ((String) f[1]).replaceAll("[^A-Za-z0-9._-]", "_");
            Files.write(new File(uploadDir, name).toPath(), (byte[]) f[2]);
            names.add(name);
        }
        Map<String, String> m = new LinkedHashMap<>();
        m.put("user_id", q.p.getOrDefault("user_id", ""));
        m.put("oper_type", q.p.getOrDefault("oper_type", ""));
        m.put("file_name", String.join(",", names));
        m.put("dir", uploadDir.getPath());
        uploads.add(m);
        JsonObject d = new JsonObject();
        d.addProperty("file_name", m.get("file_name"));
        return ok(d);
    }

    // ---- pay page ----

    private void payPage(HttpExchange ex, String listid, boolean post) throws IOException {
        Order o;
        synchronized (this) {
            o = orders.stream().filter(x -> x.listid.equals(listid)).findFirst().orElse(null);
            if (o != null && post && o.state == 2) {
                long now = System.currentTimeMillis();
                o.state = 3;
                o.updated_at = fmt(now);
                User u = users.get(o.userId);
                u.level = 2;
                u.setmealExpiredAt = Math.max(now, u.setmealExpiredAt) + o.days * DAY;
                u.payTimes++;
                u.setmealType = o.setmealId;
            }
        }
        if (o == null) {
            send(ex, 404, "text/plain", "order not found".getBytes(UTF_8));
            return;
        }
        String state = o.state == 3 ? "paid" : o.state == 5 ? "cancelled" : "unpaid";
        String html = "<html><head><title>Pay order " + o.listid + "</title></head><body><h1>Order " + o.listid + "</h1>"
                + "<p>" + o.set_meal_name + "</p><p>Amount: " + String.format("%d.%02d", o.pay_amt / 100, o.pay_amt % 100)
                + "</p><p id=\"state\">" + state + "</p>"
                + (o.state == 2 ? "<form method=\"post\" action=\"/pay/" + o.listid + "\"><button type=\"submit\">Pay</button></form>" : "")
                + "</body></html>";
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(UTF_8));
    }

    // ---- helpers ----

    private static JsonObject ok(JsonElement d) {
        JsonObject r = fail(200, "ok");
        r.add("data", d);
        return r;
    }

    private static JsonObject fail(int code, String message) {
        JsonObject r = new JsonObject();
        r.addProperty("status_code", code);
        r.addProperty("message", message);
        r.add("data", JsonNull.INSTANCE);
        return r;
    }

    private boolean vip(User u) {
        return u.level == 2 && u.setmealExpiredAt > System.currentTimeMillis();
    }

    private boolean applies(Coupon c, JsonObject plan) {
        return (c.setmealIds.isEmpty() || c.setmealIds.contains(plan.get("id").getAsInt()))
                && plan.get("sale_price").getAsInt() >= Integer.parseInt(c.floor_pay_amount);
    }

    private User byEmail(String email) {
        return email.isEmpty() ? null : users.values().stream().filter(x -> email.equalsIgnoreCase(x.email)).findFirst().orElse(null);
    }

    private Order order(User u, String listid) {
        return orders.stream().filter(x -> x.userId == u.id && x.listid.equals(listid)).findFirst().orElse(null);
    }

    private JsonObject find(String list, String key, String value) {
        for (JsonElement e : data.getAsJsonArray(list)) if (str(e.getAsJsonObject(), key).equals(value)) return e.getAsJsonObject();
        return null;
    }

    private JsonObject node(long serverId) {
        return find("nodes", "server_id", String.valueOf(serverId));
    }

    private JsonObject defaultNode() {
        return find("nodes", "default_server", "1");
    }

    private JsonObject plan(long id) {
        return find("set_meals", "id", String.valueOf(id));
    }

    private JsonObject channel(String outChannel) {
        return find("pay_channels", "out_channel", String.valueOf(outChannel));
    }

    private JsonObject nodeOut(JsonObject n) {
        JsonObject o = n.deepCopy();
        o.remove("vip_only");
        o.remove("down");
        o.remove("replace_server_id");
        o.addProperty("server_ip", encrypt(str(n, "server_ip")));
        return o;
    }

    private static boolean flag(JsonObject o, String key) {
        return o.has(key) && o.get(key).getAsInt() == 1;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static long num(String s, long def) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    private static String fmt(long t) {
        return t <= 0 ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t));
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(bytes)) s.append(String.format("%02x", x));
            return s.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String encrypt(String plain) {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(str(data, "aes_key").getBytes(UTF_8), "AES"),
                    new IvParameterSpec(str(data, "aes_iv").getBytes(UTF_8)));
            return Base64.getEncoder().encodeToString(c.doFinal(plain.getBytes(UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] png(int rgb) throws IOException {
        int w = 320, h = 160;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[w * h];
        Arrays.fill(pixels, rgb);
        img.setRGB(0, 0, w, h, pixels, 0, w);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
