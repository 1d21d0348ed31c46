// Stand-in for the hotel backend (guest/v5/...) and the key SDK's server (api/sdk/guest/v2/...), which cannot be
// reached here. Serves from stubs/host/backend/data.json; verification codes go to stdout in place of a text message.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public final class Backend {
    private static final String DATA = "stubs/host/backend/data.json";
    private static final int HOTEL_PAGE = 10, PROMOTION_PAGE = 5, CODE_MINUTES = 10;
    private static final Pattern GUEST = Pattern.compile("guest/v5/guests/(\\d+)"),
            HOTELS = Pattern.compile("guest/v5/countries/(\\d+)/hotels(?:/(\\d+)(/hotel_promotions)?)?"),
            ROOM_KEY = Pattern.compile("api/sdk/guest/v2/guest_mobile_keys/mobileKey/(\\d+)");
    private static volatile Backend current;

    private record Pending(String phone, String code, long expires) {}

    private static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final HttpServer server;
    private final JsonObject db;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Pending> pending = new HashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();
    private final Map<String, Integer> authTokens = new HashMap<>();
    private final Map<String, Integer> sdkTokens = new HashMap<>();
    private final Map<Integer, String> issuedKeys = new HashMap<>();
    private String version;

    private Backend(int port) throws IOException {
        db = load();
        version = db.get("version").getAsString();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.createContext("/doorlock/", new FenvalixKeyServer(db.getAsJsonObject("fenvalix")));
        server.start();
    }

    /** Starts a server on 127.0.0.1 (port 0 = a free port); the latest one started is {@link #current()}. */
    public static Backend start(int port) {
        try {
            current = new Backend(port);
            return current;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Backend current() {
        return current;
    }

    public static void main(String[] args) {
        Backend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Backend stand-in at " + backend.baseUrl() + " (run the app with -Dbackend.url=" + backend.baseUrl() + ")");
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        if (current == this) current = null;
    }

    /** The version guests/version/android answers (data.json's "version" at start). */
    public synchronized void setVersion(String version) {
        this.version = version;
    }

    /** The last verification code sent to this phone number, or null. */
    public synchronized String lastCode(String phone) {
        return lastCodes.get(phone(phone));
    }

    /** The last key issued for a lock module (an okmodule room id or an OKC module id), or null. */
    public synchronized String issuedKey(int moduleId) {
        return issuedKeys.get(moduleId);
    }

    /** The secret of a lock module; OKC keys are hmacSha256Hex(secret, nonce + signature). */
    public synchronized String moduleSecret(int moduleId) {
        JsonObject module = byId("modules", moduleId);
        return module == null ? null : str(module, "secret");
    }

    public static String hmacSha256Hex(String secret, String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(message.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject load() throws IOException {
        Path file = Path.of(DATA);
        if (Files.exists(file)) return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        try (InputStream in = Backend.class.getResourceAsStream("/backend/data.json")) {
            if (in == null) throw new IOException(DATA + " not found: run from the project root");
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
        int status = 200;
        byte[] out;
        String type = "application/json";
        try {
            if (path.startsWith("media/")) {
                out = image(path);
                type = "image/png";
            } else {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JsonObject in = body.isBlank() ? null : JsonParser.parseString(body).getAsJsonObject();
                JsonElement result;
                synchronized (this) {
                    result = route(ex.getRequestMethod(), path, query(ex.getRequestURI().getRawQuery()),
                            ex.getRequestHeaders().getFirst("Authorization"), in);
                }
                out = absolute(result).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Fail f) {
            status = f.status;
            out = error(f.status, f.getMessage());
        } catch (JsonParseException | NumberFormatException e) {
            status = 400;
            out = error(status, "Bad request: " + e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            out = error(status, "Internal server error");
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private JsonElement route(String method, String path, Map<String, String> q, String auth, JsonObject in) {
        Matcher m;
        String call = method + " " + path;
        switch (call) {
            case "GET guest/v5/guests/version/android": return ok(obj("version", version));
            case "POST guest/v5/guests/code": return sendCode(in);
            case "POST guest/v5/guests/verify": return verify(in);
            case "GET guest/v5/guests/session": return createSession(auth);
            case "GET guest/v5/guests/listGuest": return listGuests(auth);
            case "POST guest/v5/guests/share": return share(auth, in);
            case "POST guest/v5/guests/checkout": return checkout(auth, in);
            case "POST guest/v5/guests/sharefeedback": return feedback(auth, in);
            case "GET api/sdk/guest/v2/session": return ok(sessionData(sdkSession(auth)));
            case "GET api/sdk/guest/v2/guest_mobile_keys": return ok(moduleKeys(auth, false));
            case "GET api/sdk/guest/v2/okc/mobile_keys": return ok(moduleKeys(auth, true));
            case "POST api/sdk/guest/v2/okc/test_key": return testKey(auth, in);
            case "POST api/sdk/guest/v2/okc/battery_level": return battery(auth, in);
            default:
        }
        if (method.equals("PUT") && (m = GUEST.matcher(path)).matches()) return updateGuest(auth, Integer.parseInt(m.group(1)), in);
        if (method.equals("GET") && (m = HOTELS.matcher(path)).matches()) {
            int country = Integer.parseInt(m.group(1));
            if (m.group(2) == null) return hotels(country, q);
            JsonObject hotel = byId("hotels", Integer.parseInt(m.group(2)));
            if (hotel == null || num(hotel, "country_id") != country) throw new Fail(404, "Hotel not found");
            return m.group(3) == null ? ok(hotelDetail(hotel)) : promotions(auth, hotel, q);
        }
        if (method.equals("GET") && (m = ROOM_KEY.matcher(path)).matches()) return roomKey(auth, Integer.parseInt(m.group(1)));
        throw new Fail(404, "Not found: " + call);
    }

    // guest/v5/guests/...

    private JsonElement sendCode(JsonObject in) {
        String phone = phone(str(in, "phone"));
        if (phone.isEmpty()) throw new Fail(400, "Phone number is required");
        JsonObject guest = find("guests", g -> phone(str(g, "phone")).equals(phone));
        if (guest == null || activeSession(num(guest, "id")) == null)
            throw new Fail(404, "No reservation found for this phone number");
        String code = String.valueOf(10_000_000 + random.nextInt(90_000_000));
        String tempToken = hex(12);
        pending.put(tempToken, new Pending(phone, code, System.currentTimeMillis() + CODE_MINUTES * 60_000L));
        lastCodes.put(phone, code);
        System.out.println("[backend] text message to " + phone + ": your verification code is " + code);
        return ok(obj("message", "Verification code sent to " + phone, "temp_token", tempToken));
    }

    private JsonElement verify(JsonObject in) {
        String value = str(in, "code");
        if (value == null || value.length() <= 8) throw new Fail(400, "Invalid verification code");
        Pending p = pending.get(value.substring(8));
        if (p == null || p.expires < System.currentTimeMillis())
            throw new Fail(400, "The verification code has expired, please request a new one");
        if (!p.code.equals(value.substring(0, 8))) throw new Fail(400, "Invalid verification code");
        pending.remove(value.substring(8));
        int guestId = num(find("guests", g -> phone(str(g, "phone")).equals(p.phone)), "id");
        authTokens.values().removeIf(id -> id == guestId); // a sign-in on a new device ends the old one
        String token = hex(20);
        authTokens.put(token, guestId);
        return ok(obj("token", token));
    }

    private JsonElement createSession(String auth) {
        JsonObject session = currentSession(authGuest(auth));
        String token = hex(20);
        sdkTokens.put(token, num(session, "id"));
        return ok(obj("token", token));
    }

    private JsonElement listGuests(String auth) {
        JsonArray list = new JsonArray();
        JsonObject session = currentSession(authGuest(auth));
        // a shared guest's list holds the main guest, who shared the key
        for (JsonObject child : session.get("parent_session_id").isJsonNull() ? children(session)
                : List.of(byId("sessions", num(session, "parent_session_id")))) {
            JsonObject guest = byId("guests", num(child, "guest_id"));
            list.add(obj("id", num(child, "id"), "guest", obj("id", num(guest, "id"),
                    "first_name", str(guest, "first_name"), "last_name", str(guest, "last_name"), "phone", str(guest, "phone"))));
        }
        return obj("success", true, "data", list);
    }

    private JsonElement share(String auth, JsonObject in) {
        JsonObject session = currentSession(authGuest(auth));
        if (!session.get("parent_session_id").isJsonNull()) throw new Fail(403, "Only the main guest can share the key");
        String name = str(in, "guest_name") == null ? "" : str(in, "guest_name").trim();
        String phone = phone(str(in, "guest_phone"));
        if (name.isEmpty() || phone.isEmpty()) throw new Fail(400, "Guest name and phone number are required");
        List<JsonObject> children = children(session);
        if (children.size() >= num(byId("rooms", num(session, "room_id")), "guests_limit"))
            throw new Fail(400, "The guest limit of this room has been reached");
        JsonObject guest = find("guests", g -> phone(str(g, "phone")).equals(phone));
        if (guest != null && (num(guest, "id") == num(session, "guest_id")
                || children.stream().anyMatch(c -> num(c, "guest_id") == num(guest, "id"))))
            throw new Fail(400, "The key is already shared with this phone number");
        JsonObject sharedGuest = guest;
        if (sharedGuest == null) {
            String[] names = name.split("\\s+", 2);
            sharedGuest = obj("id", nextId("guests"), "first_name", names[0], "last_name", names.length > 1 ? names[1] : "",
                    "email", "", "phone", phone);
            db.getAsJsonArray("guests").add(sharedGuest);
        }
        JsonObject child = session.deepCopy();
        child.addProperty("id", nextId("sessions"));
        child.addProperty("guest_id", num(sharedGuest, "id"));
        child.addProperty("parent_session_id", num(session, "id"));
        db.getAsJsonArray("sessions").add(child);
        return ok(obj("message", "Key shared with " + name + " (" + phone + ")"));
    }

    private JsonElement checkout(String auth, JsonObject in) {
        JsonObject session = currentSession(authGuest(auth));
        if (in != null && in.has("session_id") && !in.get("session_id").isJsonNull()) {
            int id = in.get("session_id").getAsInt();
            JsonObject child = children(session).stream().filter(c -> num(c, "id") == id).findFirst()
                    .orElseThrow(() -> new Fail(404, "Shared guest not found"));
            child.addProperty("checked_out", true);
            return ok(obj("message", "The shared key was removed"));
        }
        children(session).forEach(c -> c.addProperty("checked_out", true));
        session.addProperty("checked_out", true);
        return ok(obj("message", "You have checked out"));
    }

    private JsonElement feedback(String auth, JsonObject in) {
        int guestId = authGuest(auth);
        JsonObject session = null;
        for (JsonElement e : db.getAsJsonArray("sessions")) {
            JsonObject s = e.getAsJsonObject();
            if (num(s, "guest_id") == guestId && (session == null || str(s, "check_in").compareTo(str(session, "check_in")) >= 0)) session = s;
        }
        if (session == null) throw new Fail(404, "No stay found for this guest");
        session.add("feedback", obj("feedback", str(in, "feedback"), "result", str(in, "result")));
        return ok(obj("message", "Thank you for your feedback"));
    }

    private JsonElement updateGuest(String auth, int id, JsonObject in) {
        if (authGuest(auth) != id) throw new Fail(403, "You can only update your own profile");
        JsonObject guest = byId("guests", id);
        for (String field : new String[]{"first_name", "last_name", "email"})
            if (in != null && in.has(field) && !in.get(field).isJsonNull()) guest.addProperty(field, in.get(field).getAsString().trim());
        return ok(obj("message", "Your profile has been updated"));
    }

    // guest/v5/countries/...

    private JsonElement hotels(int country, Map<String, String> q) {
        String city = q.getOrDefault("city", ""), state = q.getOrDefault("state", "");
        List<JsonElement> items = new ArrayList<>();
        for (JsonElement e : db.getAsJsonArray("hotels")) {
            JsonObject h = e.getAsJsonObject();
            if (num(h, "country_id") == country && (city.isEmpty() || city.equalsIgnoreCase(str(h, "city")))
                    && (state.isEmpty() || state.equalsIgnoreCase(str(h, "state")))) {
                JsonObject item = new JsonObject();
                for (String f : new String[]{"id", "country_id", "name", "address", "city", "state", "amenities", "hotel_images"})
                    item.add(f, h.get(f));
                items.add(item);
            }
        }
        return page(items, q, HOTEL_PAGE);
    }

    private JsonObject hotelDetail(JsonObject hotel) {
        JsonObject detail = hotel.deepCopy();
        detail.remove("lock_vendor_model");
        JsonArray current = new JsonArray();
        for (JsonElement a : hotel.getAsJsonArray("hotel_announcements"))
            if (!ended(str(a.getAsJsonObject(), "end"))) current.add(a);
        detail.add("hotel_announcements", current);
        return detail;
    }

    private JsonElement promotions(String auth, JsonObject hotel, Map<String, String> q) {
        authGuest(auth);
        List<JsonElement> items = all("promotions").stream().filter(p -> num(p, "hotel_id") == num(hotel, "id"))
                .collect(Collectors.toList());
        return page(items, q, PROMOTION_PAGE);
    }

    // api/sdk/guest/v2/...

    private JsonObject sessionData(JsonObject session) {
        JsonObject hotel = byId("hotels", num(session, "hotel_id"));
        JsonObject room = byId("rooms", num(session, "room_id"));
        JsonObject guest = byId("guests", num(session, "guest_id")).deepCopy();
        JsonObject data = new JsonObject();
        for (String f : new String[]{"id", "hotel_id", "guest_id", "parent_session_id", "mobile_key_status_id", "check_in", "check_out"})
            data.add(f, session.get(f));
        JsonObject h = new JsonObject();
        for (String f : new String[]{"id", "country_id", "name", "phone", "review_url", "timezone", "lock_vendor_model"})
            h.add(f, hotel.get(f));
        data.add("hotel", h);
        data.add("hotel_room", obj("id", num(room, "id"), "title", str(room, "title"), "guests_limit", num(room, "guests_limit")));
        data.add("guest", guest);
        return data;
    }

    private JsonObject moduleKeys(String auth, boolean okc) {
        JsonObject session = keySession(auth);
        if (okc != isOkc(session)) throw new Fail(404, "This booking has no " + (okc ? "OKC" : "OK module") + " lock");
        JsonObject module = null;
        JsonArray additional = new JsonArray();
        for (JsonObject m : modules(session)) {
            JsonObject out = obj("id", num(m, "id"), "room", str(m, "room"));
            if (okc) out.addProperty("mac", str(m, "mac"));
            if (m.get("common").getAsBoolean()) additional.add(out);
            else module = out;
        }
        if (module != null && okc) module.addProperty("property_id", num(session, "hotel_id"));
        return obj("module", module, "additional_modules", additional);
    }

    private JsonElement roomKey(String auth, int roomId) {
        JsonObject session = keySession(auth);
        if (isOkc(session)) throw new Fail(404, "This booking has no OK module lock");
        doorOf(session, roomId);
        String key = hex(16);
        issuedKeys.put(roomId, key);
        return ok(obj("key", key));
    }

    private JsonElement testKey(String auth, JsonObject in) {
        JsonObject session = keySession(auth);
        if (in == null || !in.has("module_id") || in.get("module_id").isJsonNull()) throw new Fail(400, "module_id is required");
        JsonObject module = doorOf(session, in.get("module_id").getAsInt());
        String nonce = str(in, "nonce"), signature = str(in, "signature");
        if (nonce == null || nonce.isEmpty() || signature == null || signature.isEmpty())
            throw new Fail(400, "Nonce and signature are required");
        String key = hmacSha256Hex(str(module, "secret"), nonce + signature);
        issuedKeys.put(num(module, "id"), key);
        return ok(obj("key", key));
    }

    private JsonElement battery(String auth, JsonObject in) {
        JsonObject session = sdkSession(auth);
        if (in == null || !in.has("lockId") || in.get("lockId").isJsonNull()) throw new Fail(400, "lockId is required");
        JsonObject module = doorOf(session, in.get("lockId").getAsInt());
        module.add("battery_level", in.get("level"));
        return ok(obj("lock_id", num(module, "id"), "level", in.get("level")));
    }

    // bookings and tokens

    private int authGuest(String auth) {
        String token = auth == null ? "" : auth.replaceFirst("^Token\\s+", "");
        Integer guest = authTokens.get(token);
        if (guest == null) throw new Fail(401, "Invalid or expired token");
        return guest;
    }

    private JsonObject activeSession(int guestId) {
        return find("sessions", s -> num(s, "guest_id") == guestId && !s.get("checked_out").getAsBoolean() && !ended(str(s, "check_out")));
    }

    private JsonObject currentSession(int guestId) {
        JsonObject session = activeSession(guestId);
        if (session == null) throw new Fail(404, "No active booking found");
        return session;
    }

    private List<JsonObject> children(JsonObject session) {
        return all("sessions").stream().filter(c -> !c.get("parent_session_id").isJsonNull()
                && c.get("parent_session_id").getAsInt() == num(session, "id") && !c.get("checked_out").getAsBoolean())
                .collect(Collectors.toList());
    }

    private JsonObject sdkSession(String auth) {
        Integer id = sdkTokens.get(auth == null ? "" : auth);
        if (id == null) throw new Fail(401, "Invalid session token");
        JsonObject session = byId("sessions", id);
        if (session.get("checked_out").getAsBoolean() || ended(str(session, "check_out"))) throw new Fail(404, "Your stay has ended");
        return session;
    }

    private JsonObject keySession(String auth) {
        JsonObject session = sdkSession(auth);
        if (num(session, "mobile_key_status_id") < 3) throw new Fail(403, "The mobile key for this booking has not been issued yet");
        return session;
    }

    private boolean isOkc(JsonObject session) {
        JsonObject vendor = byId("hotels", num(session, "hotel_id")).getAsJsonObject("lock_vendor_model").getAsJsonObject("lock_vendor");
        return "OKC".equalsIgnoreCase(str(vendor, "title"));
    }

    /** The booking's room lock and the hotel's common doors. */
    private List<JsonObject> modules(JsonObject session) {
        String room = str(byId("rooms", num(session, "room_id")), "title");
        return all("modules").stream().filter(m -> num(m, "hotel_id") == num(session, "hotel_id")
                && (m.get("common").getAsBoolean() || room.equals(str(m, "room")))).collect(Collectors.toList());
    }

    private JsonObject doorOf(JsonObject session, int moduleId) {
        return modules(session).stream().filter(m -> num(m, "id") == moduleId).findFirst()
                .orElseThrow(() -> new Fail(403, "This booking has no access to that door"));
    }

    // helpers

    private List<JsonObject> all(String table) {
        List<JsonObject> rows = new ArrayList<>();
        db.getAsJsonArray(table).forEach(e -> rows.add(e.getAsJsonObject()));
        return rows;
    }

    private JsonObject find(String table, Predicate<JsonObject> test) {
        return all(table).stream().filter(test).findFirst().orElse(null);
    }

    private JsonObject byId(String table, int id) {
        return find(table, r -> num(r, "id") == id);
    }

    private int nextId(String table) {
        return all(table).stream().mapToInt(r -> num(r, "id")).max().orElse(0) + 1;
    }

    private static JsonElement page(List<JsonElement> items, Map<String, String> q, int size) {
        int page = Math.max(1, Integer.parseInt(q.getOrDefault("page", "1")));
        JsonArray data = new JsonArray();
        items.stream().skip((long) (page - 1) * size).limit(size).forEach(data::add);
        return obj("success", true, "data", data, "pagination", obj("page", page, "has_next_page", items.size() > page * size));
    }

    private static boolean ended(String time) {
        return time != null && OffsetDateTime.parse(time).toInstant().isBefore(Instant.now());
    }

    private static String phone(String phone) {
        return phone == null ? "" : phone.replaceAll("[^+0-9]", "");
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static int num(JsonObject o, String field) {
        return o.get(field).getAsInt();
    }

    private static String str(JsonObject o, String field) {
        return o == null || !o.has(field) || o.get(field).isJsonNull() ? null : o.get(field).getAsString();
    }

    private static JsonObject ok(JsonElement data) {
        return obj("success", true, "data", data);
    }

    private static byte[] error(int code, String message) {
        return obj("success", false, "data", obj("code", code, "message", message)).toString().getBytes(StandardCharsets.UTF_8);
    }

    private static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            JsonElement e = v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v
                    : v instanceof Number ? new JsonPrimitive((Number) v)
                    : v instanceof Boolean ? new JsonPrimitive((Boolean) v)
                    : new JsonPrimitive(v.toString());
            o.add((String) pairs[i], e);
        }
        return o;
    }

    /** Makes relative full_*_url, logo_url and video_url values point at this server's media/ path. */
    private JsonElement absolute(JsonElement e) {
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            e.getAsJsonArray().forEach(x -> a.add(absolute(x)));
            return a;
        }
        if (!e.isJsonObject()) return e;
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> f : e.getAsJsonObject().entrySet()) {
            JsonElement v = f.getValue();
            boolean relative = f.getKey().matches("(full_\\w+|logo|video)_url") && v.isJsonPrimitive() && !v.getAsString().startsWith("http");
            o.add(f.getKey(), relative ? new JsonPrimitive(baseUrl() + v.getAsString()) : absolute(v));
        }
        return o;
    }

    /** A small solid PNG whose colour comes from the file name, standing in for the hotel's pictures. */
    private static byte[] image(String path) throws IOException {
        BufferedImage img = new BufferedImage(64, 40, BufferedImage.TYPE_INT_RGB);
        Color c = Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.45f, 0.8f);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 40; y++) img.setRGB(x, y, c.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            if (!kv[0].isEmpty()) q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }
}
