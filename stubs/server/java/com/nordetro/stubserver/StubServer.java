/*
 * Stand-in for the app's API server (the PHP files under api/), written from the app's callers as described
 * in JOBS.md ("Server contract"). It keeps users, family members, businesses, feedback, device tokens and
 * uploaded pictures in memory and reads its fixed data (words, messages, marital and relationship lists,
 * surnames, gallery, slider) from seed.json; stubs/server/data is a test resource root, so that file is the
 * classpath resource /seed.json and the sample video is /media/sample.mp4 (a 1 s 64x64 MP4).
 *
 *   POST /api/<file>.php   form-urlencoded UTF-8 in, ASCII-only JSON {status, message, result} out (raw UTF-8 after asciiOnly(false))
 *   GET  /media/<name>     uploads (jpg), generated placeholder PNGs, the sample video for *.mp4
 *
 * In tests: StubServer.start() (once per JVM, sets system property nordetro.baseUrl, read by ApiConfig),
 * reset() between tests. Alone (from /work/main, prints the base URL; the data folder may also be left off the
 * classpath when run from the project root): java -cp <classes>:stubs/server/data com.nordetro.stubserver.StubServer [port]
 */
package com.nordetro.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

public final class StubServer {

    private static final List<String> USER_KEYS = List.of("user_id", "pid", "username", "your_name", "father_name",
            "surname", "surname_id", "avatar", "address", "mobileno", "birth_date", "study", "email", "gender", "blood_group",
            "marital_status", "business", "business_address", "is_committee", "temp_committee", "is_marriage_subject",
            "relationship", "father_in_law");
    private static final List<String> TEXT_FIELDS = List.of("your_name", "father_name", "address", "mobileno",
            "birth_date", "study", "email", "gender", "marital_status", "business", "business_address", "relationship",
            "father_in_law");
    private static final List<String> BLOOD_GROUPS = List.of("O-", "O+", "A-", "A+", "B-", "B+", "AB-", "AB+");

    private static StubServer instance;

    private final HttpServer http;
    private final String baseUrl;
    private final Map<String, Object> seed;
    private final byte[] sampleVideo;
    private final Set<String> seedMedia = new HashSet<>();
    private final Map<String, byte[]> placeholders = new HashMap<>();

    private final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, Map<String, Object>> businesses = new LinkedHashMap<>();
    private final List<Map<String, String>> feedback = new ArrayList<>();
    private final Map<String, String> deviceTokens = new LinkedHashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private int lastId;
    private int uploadCount;
    private volatile boolean asciiOnly = true;

    /** daemon: the server threads do not keep a test JVM alive (the dispatcher inherits it from the starting thread). */
    private StubServer(int port, boolean daemon) throws IOException {
        seed = map(Json.parse(new String(resource("/seed.json"), StandardCharsets.UTF_8)));
        sampleVideo = resource("/media/sample.mp4");
        for (Object category : list(seed.get("gallery"))) {
            Map<String, Object> c = map(category);
            seedMedia.add((String) c.get("path"));
            list(c.get("image")).forEach(name -> seedMedia.add((String) name));
            list(c.get("video")).forEach(v -> seedMedia.addAll(map(v).values().stream().map(String::valueOf).collect(Collectors.toList())));
        }
        list(seed.get("slider")).forEach(name -> seedMedia.add((String) name));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/api/", this::api);
        http.createContext("/media/", this::media);
        Thread starter = new Thread(http::start);
        starter.setDaemon(daemon);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public static synchronized StubServer start() {
        if (instance == null) {
            try {
                instance = new StubServer(0, true);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        System.setProperty("nordetro.baseUrl", instance.baseUrl);
        return instance;
    }

    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 0, false);
        System.out.println(server.baseUrl);
    }

    public String baseUrl() {
        return baseUrl;
    }

    /** Restores the seed state: no users, family members, businesses, feedback, device tokens or uploads. */
    public synchronized void reset() {
        users.clear();
        passwords.clear();
        businesses.clear();
        feedback.clear();
        deviceTokens.clear();
        uploads.clear();
        lastId = 0;
        uploadCount = 0;
        asciiOnly = true;
    }

    /** false: replies keep non-ASCII text as raw UTF-8, as json_encode with JSON_UNESCAPED_UNICODE sends it. */
    public void asciiOnly(boolean on) {
        asciiOnly = on;
    }

    /** The admin's decision on a committee request: sets is_committee and clears temp_committee. */
    public synchronized void setCommittee(String userId, boolean committee) {
        users.get(userId).put("is_committee", committee);
        users.get(userId).put("temp_committee", "");
    }

    /** The admin's review of a business: "pending", "approved" (listed in the directory) or "rejected". */
    public synchronized void setBusinessStatus(String businessId, String status) {
        businesses.get(businessId).put("status", status);
    }

    /** A copy of a stored user or family member as the API sends it (English), or null. */
    public synchronized Map<String, Object> user(String userId) {
        return users.containsKey(userId) ? userOut(users.get(userId), "en") : null;
    }

    public synchronized List<Map<String, String>> feedback() {
        return new ArrayList<>(feedback);
    }

    public synchronized Map<String, String> deviceTokens() {
        return new LinkedHashMap<>(deviceTokens);
    }

    // ---- HTTP ----

    private void api(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String op = ex.getRequestURI().getPath().substring("/api/".length()).replaceFirst("\\.php$", "");
        Map<String, String> p = new HashMap<>();
        String lang = "en";
        Map<String, Object> reply;
        int code = 200;
        try {
            form(ex.getRequestURI().getRawQuery(), p);
            form(body, p);
            lang = "gu".equals(p.get("lang")) ? "gu" : "en";
            synchronized (this) {
                reply = handle(op, p, lang);
            }
            if (reply == null) {
                code = 404;
                reply = fail(msg("invalid_request", lang));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = fail(msg("invalid_request", lang) + ": " + e);
        }
        send(ex, code, "application/json; charset=utf-8", Json.write(reply, asciiOnly).getBytes(StandardCharsets.UTF_8));
    }

    private void media(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/media/".length());
        byte[] body;
        String type = "image/png";
        synchronized (this) {
            body = uploads.get(name);
            if (body != null) {
                type = "image/jpeg";
            } else if (seedMedia.contains(name) && name.endsWith(".mp4")) {
                body = sampleVideo;
                type = "video/mp4";
            } else if (seedMedia.contains(name)) {
                body = placeholders.computeIfAbsent(name, StubServer::placeholderPng);
            }
        }
        if (body == null || !"GET".equals(ex.getRequestMethod())) {
            send(ex, body == null ? 404 : 405, "text/plain", new byte[] {'-'});
        } else {
            send(ex, 200, type, body);
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void form(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) {
                into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    // ---- operations ----

    private Map<String, Object> handle(String op, Map<String, String> p, String lang) {
        String userId = p.getOrDefault("user_id", "");
        Map<String, Object> user = users.get(userId);
        switch (op) {
            case "word": return ok("", words(lang));
            case "getMarital": return ok("", seed.get("marital"));
            case "getRelationship": return ok("", seed.get("relationship"));
            case "surname": return ok("", surnames());
            case "slider": return ok("", list(seed.get("slider")).stream().map(n -> mediaUrl((String) n)).collect(Collectors.toList()));
            case "gallery": return ok("", gallery(lang));
            case "login": {
                Map<String, Object> u = byUsername(p.getOrDefault("username", ""));
                if (u == null || !passwords.get((String) u.get("user_id")).equals(p.getOrDefault("password", ""))) {
                    return fail(msg("login_fail", lang));
                }
                return ok(msg("login_ok", lang), userOut(u, lang));
            }
            case "register": {
                String username = p.getOrDefault("username", "").trim();
                if (username.isEmpty() || blank(p.get("password")) || blank(p.get("your_name"))) {
                    return fail(msg("required", lang));
                }
                if (byUsername(username) != null) return fail(msg("username_taken", lang));
                Map<String, Object> u = newUser(0);
                u.put("username", username);
                passwords.put((String) u.get("user_id"), p.get("password"));
                update(u, p);
                return ok(msg("register_ok", lang), userOut(u, lang));
            }
            case "forgot": {
                String email = p.getOrDefault("email", "").trim();
                boolean known = !email.isEmpty() && users.values().stream().anyMatch(u ->
                        email.equalsIgnoreCase((String) u.get("email")) && passwords.containsKey((String) u.get("user_id")));
                return known ? ok(msg("forgot_ok", lang), "") : fail(msg("forgot_fail", lang));
            }
            case "change_pwd": {
                if (user == null) return fail(msg("no_user", lang));
                if (!p.getOrDefault("old_pass", "").equals(passwords.get(userId))) return fail(msg("pwd_fail", lang));
                if (blank(p.get("new_pass"))) return fail(msg("required", lang));
                passwords.put(userId, p.get("new_pass"));
                return ok(msg("pwd_ok", lang), "");
            }
            case "getUserById": {
                if (user == null) {
                    Map<String, Object> reply = fail(msg("no_user", lang));
                    reply.put("logout", true);
                    return reply;
                }
                return ok("", userOut(user, lang));
            }
            case "profile_save": {
                if (user == null) return fail(msg("no_user", lang));
                if (p.containsKey("your_name") && blank(p.get("your_name"))) return fail(msg("required", lang));
                update(user, p);
                return ok(msg("profile_ok", lang), userOut(user, lang));
            }
            case "family_member": return familyMember(p, user, lang);
            case "business": return business(p, user, lang);
            case "feedback": {
                if (blank(p.get("msg"))) return fail(msg("required", lang));
                feedback.add(new LinkedHashMap<>(p));
                return ok(msg("feedback_ok", lang), "");
            }
            case "update_device_token": {
                deviceTokens.put(userId, p.getOrDefault("device_token", ""));
                return ok(msg("ok", lang), "");
            }
            case "getUserBySurnameId": {
                int surnameId = toInt(p.get("surname_id"));
                if (surnameId <= 0) return fail(msg("invalid_request", lang));
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Map<String, Object> u : sortedUsers(u -> (int) u.get("surname_id") == surnameId)) {
                    Map<String, Object> full = userOut(u, lang);
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (String key : new String[] {"user_id", "your_name", "father_name", "surname", "business", "mobileno", "avatar"}) {
                        row.put(key, full.get(key));
                    }
                    row.remove("avatar", "");
                    row.put("parent", full);
                    rows.add(row);
                }
                return ok("", rows);
            }
            case "getUserbyType": {
                String flag = "1".equals(p.get("type")) ? "is_committee" : "2".equals(p.get("type")) ? "is_marriage_subject" : null;
                if (flag == null) return fail(msg("invalid_request", lang));
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Map<String, Object> u : sortedUsers(u -> Boolean.TRUE.equals(u.get(flag)))) {
                    Map<String, Object> row = userOut(u, lang);
                    row.remove("avatar", "");
                    rows.add(row);
                }
                return ok("", rows);
            }
            default: return null;
        }
    }

    private Map<String, Object> familyMember(Map<String, String> p, Map<String, Object> user, String lang) {
        String action = p.getOrDefault("action", "");
        if (user == null) {
            return fail(msg(action.equals("edit") || action.equals("del") ? "no_member" : "no_user", lang));
        }
        if (action.equals("list") || action.equals("add")) {
            String head = headId(user);
            if (action.equals("add")) {
                if (blank(p.get("your_name"))) return fail(msg("required", lang));
                update(newUser(Integer.parseInt(head)), p);
            }
            return ok(action.equals("add") ? msg("member_added", lang) : "", family(head, lang));
        }
        String pid = p.getOrDefault("pid", "");
        if (!action.equals("edit") && !action.equals("del")) return fail(msg("invalid_request", lang));
        if (!String.valueOf(user.get("pid")).equals(pid) || pid.equals("0")) return fail(msg("no_member", lang));
        if (action.equals("edit")) {
            update(user, p);
        } else {
            users.remove((String) user.get("user_id"));
            uploads.remove(lastSegment((String) user.get("avatar")));
        }
        return ok(msg(action.equals("edit") ? "member_updated" : "member_deleted", lang), family(pid, lang));
    }

    private Map<String, Object> business(Map<String, String> p, Map<String, Object> user, String lang) {
        String action = p.getOrDefault("action", "");
        String userId = p.getOrDefault("user_id", "");
        if (action.equals("list") && userId.isEmpty()) {
            return ok("", businessRows(b -> "approved".equals(b.get("status")), false));
        }
        if (user == null) return fail(msg("no_user", lang));
        Map<String, Object> b = businesses.get(p.getOrDefault("business_id", ""));
        if (b != null && !userId.equals(b.get("user_id"))) b = null;
        switch (action) {
            case "list":
                return ok("", businessRows(row -> userId.equals(row.get("user_id")), true));
            case "add":
            case "edit":
                if (action.equals("add")) {
                    if (blank(p.get("name"))) return fail(msg("required", lang));
                    b = new LinkedHashMap<>();
                    b.put("business_id", String.valueOf(++lastId));
                    b.put("user_id", userId);
                    b.put("image", "");
                    b.put("status", "pending");
                    businesses.put((String) b.get("business_id"), b);
                }
                if (b == null) return fail(msg("no_business", lang));
                for (String key : new String[] {"name", "short_desc", "mobileno"}) {
                    b.put(key, p.getOrDefault(key, (String) b.getOrDefault(key, "")));
                }
                if (p.containsKey("image")) {
                    b.put("image", storePicture("banner" + b.get("business_id"), p.get("image"), (String) b.get("image")));
                }
                return ok(msg(action.equals("add") ? "business_added" : "business_updated", lang), "");
            case "del":
                if (b == null) return fail(msg("no_business", lang));
                businesses.remove((String) b.get("business_id"));
                uploads.remove(lastSegment((String) b.get("image")));
                return ok(msg("business_deleted", lang), businessRows(row -> userId.equals(row.get("user_id")), true));
            default:
                return fail(msg("invalid_request", lang));
        }
    }

    // ---- data ----

    private Map<String, Object> newUser(int pid) {
        Map<String, Object> u = new LinkedHashMap<>();
        String id = String.valueOf(++lastId);
        USER_KEYS.forEach(key -> u.put(key, ""));
        u.put("user_id", id);
        u.put("pid", pid);
        u.put("surname_id", 0);
        u.put("is_committee", false);
        u.put("is_marriage_subject", false);
        users.put(id, u);
        return u;
    }

    /** Applies the fields a request carries (register, profile_save, family_member add/edit); absent ones stay. */
    private void update(Map<String, Object> u, Map<String, String> p) {
        for (String key : TEXT_FIELDS) {
            if (p.containsKey(key)) u.put(key, p.get(key).trim());
        }
        if (p.containsKey("blood_group")) {
            u.put("blood_group", BLOOD_GROUPS.contains(p.get("blood_group")) ? p.get("blood_group") : "");
        }
        if (p.containsKey("surname_id")) {
            int surnameId = toInt(p.get("surname_id"));
            boolean known = surnameId > 0 && surnameRow(surnameId) != null;
            u.put("surname_id", known ? surnameId : 0);
            u.put("surname", known ? "" : p.getOrDefault("surname", "").trim());
        }
        if (p.containsKey("is_marriage_subject")) {
            u.put("is_marriage_subject", "true".equals(p.get("is_marriage_subject")));
        }
        if ("true".equals(p.get("temp_committee")) && !Boolean.TRUE.equals(u.get("is_committee"))) {
            u.put("temp_committee", true);
        }
        if (p.containsKey("avatar")) {
            u.put("avatar", storePicture("avatar" + u.get("user_id"), p.get("avatar"), (String) u.get("avatar")));
        }
    }

    /** Stores a Base64 upload under a fresh name and returns its URL; "remove" or "" gives "". */
    private String storePicture(String prefix, String base64, String oldUrl) {
        if (base64.isBlank()) return oldUrl;
        uploads.remove(lastSegment(oldUrl));
        if (base64.trim().equals("remove")) return "";
        String name = prefix + "_" + (++uploadCount) + ".jpg";
        uploads.put(name, Base64.getMimeDecoder().decode(base64));
        return mediaUrl(name);
    }

    /** The user as sent: every key, surname resolved in the request's language. */
    private Map<String, Object> userOut(Map<String, Object> u, String lang) {
        Map<String, Object> out = new LinkedHashMap<>(u);
        Map<String, Object> row = surnameRow((int) u.get("surname_id"));
        if (row != null) out.put("surname", row.get(lang + "_surname"));
        if ("".equals(out.get("gender"))) out.remove("gender"); // family members have none
        return out;
    }

    private List<Map<String, Object>> family(String headId, String lang) {
        return users.values().stream().filter(u -> String.valueOf(u.get("pid")).equals(headId))
                .map(u -> userOut(u, lang)).collect(Collectors.toList());
    }

    private List<Map<String, Object>> businessRows(Predicate<Map<String, Object>> filter, boolean withStatus) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> b : businesses.values()) {
            if (filter.test(b)) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (String key : new String[] {"business_id", "name", "short_desc", "mobileno", "image"}) {
                    row.put(key, b.get(key));
                }
                Map<String, Object> owner = users.get((String) b.get("user_id"));
                if (owner != null && !"".equals(owner.get("avatar"))) row.put("logo", owner.get("avatar"));
                if (withStatus) row.put("status", b.get("status"));
                rows.add(row);
            }
        }
        return rows;
    }

    private List<Map<String, Object>> sortedUsers(Predicate<Map<String, Object>> filter) {
        return users.values().stream().filter(filter)
                .sorted(Comparator.comparing(u -> ((String) u.get("your_name")).toLowerCase()))
                .collect(Collectors.toList());
    }

    private Map<String, Object> byUsername(String username) {
        return users.values().stream().filter(u -> !username.isBlank() && username.trim().equalsIgnoreCase((String) u.get("username")))
                .findFirst().orElse(null);
    }

    private static String headId(Map<String, Object> u) {
        return (int) u.get("pid") == 0 ? (String) u.get("user_id") : String.valueOf(u.get("pid"));
    }

    private Map<String, String> words(String lang) {
        int index = lang.equals("gu") ? 1 : 0;
        Map<String, String> words = new LinkedHashMap<>();
        map(seed.get("words")).forEach((key, pair) -> words.put(key, (String) list(pair).get(index)));
        for (String listName : new String[] {"marital", "relationship"}) {
            list(seed.get(listName)).forEach(item -> words.put((String) map(item).get("key"), (String) map(item).get(lang + "_name")));
        }
        return words;
    }

    private String msg(String key, String lang) {
        return (String) list(map(seed.get("messages")).get(key)).get(lang.equals("gu") ? 1 : 0);
    }

    private List<Map<String, Object>> surnames() {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Object item : list(seed.get("surnames"))) {
            Map<String, Object> row = new LinkedHashMap<>(map(item));
            int id = toInt((String) row.get("surname_id"));
            row.put("member", id == 0 ? 0 : users.values().stream().filter(u -> (int) u.get("surname_id") == id).count());
            rows.add(row);
        }
        return rows;
    }

    private Map<String, Object> surnameRow(int id) {
        return list(seed.get("surnames")).stream().map(StubServer::map)
                .filter(row -> id > 0 && String.valueOf(id).equals(row.get("surname_id"))).findFirst().orElse(null);
    }

    private List<Map<String, Object>> gallery(String lang) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Object item : list(seed.get("gallery"))) {
            Map<String, Object> c = map(item);
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("name", c.get(lang + "_name"));
            row.put("path", mediaUrl((String) c.get("path")));
            row.put("color", c.get("color"));
            row.put("image", list(c.get("image")).stream().map(n -> Map.of("path", mediaUrl((String) n))).collect(Collectors.toList()));
            row.put("video", list(c.get("video")).stream().map(v -> Map.of("path", mediaUrl((String) map(v).get("path")),
                    "thumb", mediaUrl((String) map(v).get("thumb")))).collect(Collectors.toList()));
            rows.add(row);
        }
        return rows;
    }

    // ---- helpers ----

    private String mediaUrl(String name) {
        return name.isEmpty() ? "" : baseUrl + "media/" + name;
    }

    private static String lastSegment(String url) {
        return url.substring(url.lastIndexOf('/') + 1);
    }

    private static Map<String, Object> ok(String message, Object result) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", true);
        reply.put("message", message);
        reply.put("result", result);
        return reply;
    }

    private static Map<String, Object> fail(String message) {
        Map<String, Object> reply = ok(message, "");
        reply.put("status", false);
        return reply;
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) {
        return (List<Object>) o;
    }

    /** A classpath resource (test resource root stubs/server/data), else the file in stubs/server/data. */
    private static byte[] resource(String name) throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream(name)) {
            if (in != null) return in.readAllBytes();
        }
        return Files.readAllBytes(Path.of("stubs/server/data" + name));
    }

    /** A small PNG in a colour of its own per name. */
    private static byte[] placeholderPng(String name) {
        BufferedImage image = new BufferedImage(96, 64, BufferedImage.TYPE_INT_RGB);
        Color colour = Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.5f, 0.9f);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, (x / 16 + y / 16) % 2 == 0 ? colour.getRGB() : colour.darker().getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
