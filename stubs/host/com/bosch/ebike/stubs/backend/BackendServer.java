// Stands in for the e-bike backend server: the REST API under the app's base URL, kept in memory on a loopback port.
package com.bosch.ebike.stubs.backend;

import com.bosch.ebike.stubs.backend.Account.Activity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The backend the app reaches through {@code PreferenceStorage} rest_url: every endpoint of the
 * app's GetService / WriteService, answering in JSON from in-memory state built only from what the
 * app (or a test, through the plain server-side methods below) sent.
 * <p>
 * Auth: {@code POST app/token/public} issues a token; requests carry it as
 * {@code X-Authorization: <token>:<mobileId>} (or {@code Authorization}). Without a credential the
 * answer is 401; with an unknown or revoked token it is 403 with body error code 15 (what the app's
 * HttpClientFactory reads as an invalid token). Paths ending in "/public" need no token.
 */
public final class BackendServer {

    /** Path of the API under the server root; the app resolves "../../handshake" above it. */
    public static final String API_PATH = "/api/v1/";
    /** Error codes the app's ErrorCode reads from the body. */
    static final int INVALID_INPUT = 9, ACCOUNT_EXISTS = 6, INVALID_TOKEN = 15, INCORRECT_PASSWORD = 100,
            PASSWORD_NOT_CHANGED = 102, APP_VERSION_BLOCKED = 98;
    private static final String[] DETAIL_KEYS = {"coordinates", "calories", "avg_speed", "max_speed",
            "avg_heart_rate", "avg_cadence", "elevation_gain", "elevation_loss", "portal_altitudes", "speed",
            "cadence", "power_output", "heart_rate", "total_driver_consumption_percentage",
            "total_battery_consumption_percentage", "insignificant_assistance_level_percentages_sum",
            "significant_assistance_level_percentages"};
    private static final String[] PROFILE_LOCKED = {"user_id", "email"};
    /** The update server's tenant URL path (fota_url_including_tenant), where the app reaches a display's controller. */
    private static final String FOTA_PATH = "/fota/default";
    private static final Pattern FOTA_RESOURCE = Pattern.compile(
            "/controller/v1/([^/]+)/(configData|deploymentBase/(\\d+)|softwaremodules/(\\d+)/artifacts/([^/]+))");

    private interface Action {
        Reply handle(Call call) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final boolean open;
        final Action action;

        Route(String method, String regex, boolean open, Action action) {
            this.method = method;
            this.pattern = Pattern.compile(regex);
            this.open = open;
            this.action = action;
        }
    }

    private static final class Session {
        final String token;
        final Account account;
        final String mobileId;

        Session(String token, Account account, String mobileId) {
            this.token = token;
            this.account = account;
            this.mobileId = mobileId;
        }
    }

    private static final class Call {
        Matcher match;
        Map<String, String> query = new HashMap<>();
        byte[] body;
        Session session;
        Account account;

        String group(int i) {
            return URLDecoder.decode(match.group(i), StandardCharsets.UTF_8);
        }

        JsonElement json() {
            try {
                return body.length == 0 ? null : JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            } catch (JsonSyntaxException e) {
                return null;
            }
        }

        JsonObject object() {
            JsonElement json = json();
            return json != null && json.isJsonObject() ? json.getAsJsonObject() : null;
        }

        JsonArray array() {
            JsonElement json = json();
            return json != null && json.isJsonArray() ? json.getAsJsonArray() : null;
        }
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static final class Firmware {
        final long actionId;
        final String version;
        final byte[] file;
        final String md5;
        final String minRequiredAppVersion;

        Firmware(long actionId, String version, byte[] file, String md5, String minRequiredAppVersion) {
            this.actionId = actionId;
            this.version = version;
            this.file = file;
            this.md5 = md5;
            this.minRequiredAppVersion = minRequiredAppVersion;
        }
    }

    private final List<Route> routes = new ArrayList<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, JsonObject> news = new LinkedHashMap<>();
    private final Map<String, byte[]> newsImages = new HashMap<>();
    /** Firmware the update server deploys, by display serial number. */
    private final Map<String, Firmware> firmware = new HashMap<>();
    private final List<String> requests = new ArrayList<>();
    private final List<String> passwordResets = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private Function<byte[], JsonObject> gpbDecoder;
    private byte[] seedFile;
    private boolean appVersionBlocked;
    private long lastTick;
    private long nextId = 1;
    private HttpServer http;
    private int port;
    /** The key-exchange service behind {@code POST /handshake/step1|step2} (above the API path). */
    public final com.bosch.ebike.stubs.display.HandshakeService handshake = new com.bosch.ebike.stubs.display.HandshakeService();

    public BackendServer() {
        open("POST", "app/user/registration/public", this::register);
        open("POST", "app/token/public", this::issueToken);
        open("POST", "app/login/reset_password/public", this::resetPassword);
        open("GET", "app/fota_url/bui330/public", c -> json(200, fotaUrl()));
        open("GET", "app/news/image/([^/]+)", this::newsImage);
        auth("GET", "app/api_version", c -> noContent());
        auth("DELETE", "app/token", this::revokeToken);
        auth("GET", "app/user", c -> json(200, c.account.profile.deepCopy()));
        auth("PUT", "app/user", this::updateUser);
        auth("DELETE", "app/user", this::deleteUser);
        auth("PUT", "app/user/password", this::changePassword);
        auth("POST", "app/user/events", this::userEvents);
        auth("GET", "app/user/dashboard", this::dashboard);
        auth("GET", "app/statistics/box", this::statistics);
        auth("GET", "app/activities/(ride|trip)/headers/modified/(-?\\d+)", this::headers);
        auth("GET", "app/activities/(ride|trip)/details/([^/]+)", this::details);
        auth("PUT", "app/activities/(ride|trip)/title", this::rename);
        auth("DELETE", "app/activities/ride", this::deleteRide);
        auth("POST", "app/activities", this::uploadActivities);
        auth("POST", "app/activities_gpb", this::uploadActivitiesGpb);
        auth("GET", "app/sync", this::syncStates);
        auth("POST", "app/syncdone_bui27x", this::syncDoneBui27x);
        auth("POST", "app/syncdone_bui3xx", this::syncDoneBui3xx);
        auth("GET", "app/navigation/my_items/destinations", this::destinations);
        auth("GET", "app/navigation/my_items/routes", this::routeList);
        auth("GET", "app/navigation/my_items/route_details/(-?\\d+)", this::routeDetails);
        auth("PUT", "app/navigation/my_items/route", this::saveRoute);
        auth("GET", "app/devices/my_ebikes", this::myEbikes);
        auth("DELETE", "app/devices/my_ebike", this::deleteEbike);
        auth("GET", "app/devices/buis", this::buis);
        auth("POST", "app/bui", this::registerBui);
        auth("DELETE", "app/bui", this::deleteBui);
        auth("GET", "app/devices/drive_units", c -> json(200, driveUnitList(c.account)));
        auth("PUT", "app/devices/drive_units", this::updateDriveUnits);
        auth("GET", "app/devices/batteries", c -> json(200, Account.array(c.account.batteries.values())));
        auth("DELETE", "app/devices/battery", this::deleteBattery);
        auth("POST", "app/system_bui27x", this::systemBui27x);
        auth("POST", "app/system_bui3xx", this::systemBui3xx);
        auth("GET", "app/settings_bui27x", this::settings);
        auth("GET", "app/drive_unit_consumption_bui27x", this::consumption);
        auth("PUT", "app/drive_unit_consumption_bui27x", this::updateConsumption);
        auth("POST", "app/service/(lock|unlock)", this::lockService);
        auth("GET", "app/purchase/licenses", c -> json(200, new JsonArray()));
        auth("PUT", "app/purchase", this::purchase);
        auth("PUT", "app/notification/mobile_subscriber", this::subscribe);
        auth("DELETE", "app/notification/mobile_subscriber", this::unsubscribe);
        auth("GET", "app/news", c -> json(200, newsList()));
        auth("GET", "app/news/([^/]+)", this::newsItem);
        auth("GET", "app/download/seed-file", c -> seedFile == null ? error(404, 0, "No seed file")
                : new Reply(200, "application/octet-stream", seedFile));
    }

    // ---- lifecycle and server-side calls (for tests and the start command) ----

    /** Started again after {@link #stop()}, it listens on its first port, so the app's base URL still holds. */
    public synchronized void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        port = http.getAddress().getPort();
        http.createContext("/", this::exchange);
        http.start();
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
    }

    public int port() {
        return port;
    }

    /** The app's rest_url: {@code http://127.0.0.1:PORT/api/v1/}, ending in '/'. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + API_PATH;
    }

    /** "METHOD path" of every request so far, the path relative to {@link #baseUrl()} when under it. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized Account user(String email) {
        return email == null ? null : accounts.get(email.toLowerCase(Locale.ROOT));
    }

    /** E-mail addresses a password reset was asked for. */
    public synchronized List<String> passwordResets() {
        return new ArrayList<>(passwordResets);
    }

    /** While set, every request is answered 403 with error code 98 (app version blocked). */
    public synchronized void setAppVersionBlocked(boolean blocked) {
        appVersionBlocked = blocked;
    }

    /** Publishes a news article (NewsArticle fields); returns its id. */
    public synchronized String addNews(String title, String teaser, String text, String language, String imageId) {
        String id = String.valueOf(nextId++);
        JsonObject item = new JsonObject();
        item.addProperty("id", id);
        item.addProperty("external_id", Long.parseLong(id));
        item.addProperty("date", System.currentTimeMillis());
        item.addProperty("title", title);
        item.addProperty("teaser", teaser);
        item.addProperty("text", text);
        item.add("links", new JsonArray());
        item.addProperty("image_id", imageId);
        item.addProperty("language", language);
        news.put(id, item);
        return id;
    }

    /** Served at {@code app/news/image/<imageId>}. */
    public synchronized void addNewsImage(String imageId, byte[] image) {
        newsImages.put(imageId, image.clone());
    }

    /** A saved place (type ADDRESS, the destination type the app hands on to displays) of a registered user (no app endpoint writes destinations); returns its id. */
    public synchronized long addDestination(String email, String name, double latitude, double longitude) {
        Account account = user(email);
        long id = nextId++;
        long now = tick();
        JsonObject location = new JsonObject();
        location.addProperty("latitude", latitude);
        location.addProperty("longitude", longitude);
        JsonObject destination = new JsonObject();
        destination.addProperty("id", id);
        destination.add("location", location);
        destination.addProperty("name", name);
        destination.addProperty("type", "ADDRESS");
        destination.addProperty("created_on", "MOBILE");
        destination.addProperty("created_at", now);
        destination.addProperty("last_modified_at", now);
        destination.addProperty("deleted", 0);
        account.destinations.put(id, destination);
        return id;
    }

    /**
     * A saved route of a registered user in the form app/navigation/my_items/route takes (name,
     * type, start, destination, gpx_points, ...), e.g. a GPX track imported on the portal, which no
     * app endpoint writes; returns its id.
     */
    public synchronized long addRoute(String email, JsonObject route) {
        Account account = user(email);
        long id = nextId++;
        long now = tick();
        JsonObject stored = route.deepCopy();
        stored.addProperty("id", id);
        stored.addProperty("created_at", now);
        stored.addProperty("last_modified_at", now);
        stored.addProperty("deleted", 0);
        account.routes.put(id, stored);
        return id;
    }

    /** Sets a profile field of a registered user as the portal does (e.g. home_address, which the app never writes). */
    public synchronized void setProfile(String email, String field, JsonElement value) {
        put(user(email).profile, field, value);
    }

    /**
     * Assigns firmware {@code version} (the bytes of {@code file}) to the display {@code serial} on the
     * update server. Its deployment names {@code md5} as the file's hash (the file's own MD5 when
     * null) and, when given, the lowest app version that may install it.
     */
    public synchronized void assignFirmware(String serial, String version, byte[] file, String md5,
                                            String minRequiredAppVersion) {
        firmware.put(serial, new Firmware(nextId++, version, file.clone(), md5 != null ? md5 : md5(file),
                minRequiredAppVersion));
    }

    /** Withdraws the firmware assigned to the display {@code serial}: the update server offers it none. */
    public synchronized void withdrawFirmware(String serial) {
        firmware.remove(serial);
    }

    /** Served at {@code app/download/seed-file}. */
    public synchronized void setSeedFile(byte[] data) {
        seedFile = data == null ? null : data.clone();
    }

    /**
     * Reads an app/activities_gpb body into one activity in the form of an activity_list entry
     * (start_time, end_time, total_distance, type, ...). Without a decoder those uploads are only
     * stored, since the server does not know the message schema.
     */
    public synchronized void setGpbDecoder(Function<byte[], JsonObject> decoder) {
        gpbDecoder = decoder;
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = new BackendServer();
        server.start();
        System.out.println(server.baseUrl());
    }

    // ---- HTTP plumbing ----

    private void open(String method, String path, Action action) {
        routes.add(new Route(method, path, true, action));
    }

    private void auth(String method, String path, Action action) {
        routes.add(new Route(method, path, false, action));
    }

    private void exchange(HttpExchange exchange) throws IOException {
        Reply reply;
        try (InputStream in = exchange.getRequestBody()) {
            byte[] body = in.readAllBytes();
            synchronized (this) {
                reply = dispatch(exchange, body);
            }
        } catch (Exception e) {
            reply = error(500, 0, String.valueOf(e));
        }
        if (reply.type != null) {
            exchange.getResponseHeaders().set("Content-Type", reply.type);
        }
        boolean empty = reply.body == null || reply.body.length == 0;
        exchange.sendResponseHeaders(reply.status, empty ? -1 : reply.body.length);
        if (!empty) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
        exchange.close();
    }

    private Reply dispatch(HttpExchange exchange, byte[] body) throws Exception {
        String method = exchange.getRequestMethod();
        String rawPath = exchange.getRequestURI().getRawPath();
        String path = rawPath.startsWith(API_PATH) ? rawPath.substring(API_PATH.length()) : rawPath;
        requests.add(method + " " + path);
        if (appVersionBlocked) {
            return error(403, APP_VERSION_BLOCKED, "App version blocked");
        }
        if (method.equals("POST") && rawPath.startsWith("/handshake/")) {
            byte[] answer = handshake.answer(rawPath.substring("/handshake/".length()), body);
            return answer == null ? error(400, 0, "Handshake refused") : new Reply(200, "application/octet-stream", answer);
        }
        if (rawPath.startsWith(FOTA_PATH)) {
            return fota(method, rawPath.substring(FOTA_PATH.length()), exchange.getRequestHeaders().getFirst("Authorization"), body);
        }
        if (!rawPath.startsWith(API_PATH)) {
            return error(404, 0, "Not found: " + rawPath);
        }
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher match = route.pattern.matcher(path);
            if (!match.matches()) {
                continue;
            }
            pathKnown = true;
            if (!route.method.equals(method)) {
                continue;
            }
            Call call = new Call();
            call.match = match;
            call.body = body;
            call.query = query(exchange.getRequestURI().getRawQuery());
            if (!route.open) {
                String credential = exchange.getRequestHeaders().getFirst("X-Authorization");
                if (credential == null) {
                    credential = exchange.getRequestHeaders().getFirst("Authorization");
                }
                if (credential == null || credential.trim().isEmpty()) {
                    return error(401, INVALID_TOKEN, "Missing authorization");
                }
                String token = credential.trim().replaceFirst("^(?i)bearer\\s+", "");
                int colon = token.indexOf(':');
                call.session = sessions.get(colon < 0 ? token : token.substring(0, colon));
                if (call.session == null) {
                    return error(403, INVALID_TOKEN, "Invalid authorization token");
                }
                call.account = call.session.account;
            }
            return route.action.handle(call);
        }
        return pathKnown ? error(405, 0, "Method not allowed") : error(404, 0, "Not found: " + path);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                values.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static Reply json(int status, JsonElement body) {
        return new Reply(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply noContent() {
        return new Reply(204, null, null);
    }

    /** The ErrorResponse form: {"errors":[{"message":..,"code":..}]}. */
    private static Reply error(int status, int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        error.addProperty("code", code);
        JsonArray errors = new JsonArray();
        errors.add(error);
        JsonObject body = new JsonObject();
        body.add("errors", errors);
        return json(status, body);
    }

    private static Reply invalid(String message) {
        return error(400, INVALID_INPUT, message);
    }

    private static Reply notFound(String what) {
        return error(404, 0, what + " not found");
    }

    /** Strictly increasing millisecond clock for last-modified marks. */
    private long tick() {
        lastTick = Math.max(System.currentTimeMillis(), lastTick + 1);
        return lastTick;
    }

    private String newToken() {
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        return hex(bytes);
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static Long lng(JsonObject o, String key) {
        return number(str(o, key));
    }

    static Long number(String s) {
        try {
            return s == null || s.isEmpty() ? null : (long) Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static double dbl(JsonObject o, String key) {
        String s = str(o, key);
        try {
            return s == null ? 0 : Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void put(JsonObject target, String key, JsonElement value) {
        if (value != null && !value.isJsonNull()) {
            target.add(key, value.deepCopy());
        }
    }

    private static void put(JsonObject target, String key, String value) {
        if (value != null) {
            target.addProperty(key, value);
        }
    }

    /** Activity times may come in seconds or milliseconds; both read as milliseconds. */
    private static long millis(long time) {
        return Math.abs(time) < 100_000_000_000L ? time * 1000 : time;
    }

    // ---- user and token ----

    private Reply register(Call c) {
        JsonObject body = c.object();
        String email = str(body, "email");
        String password = str(body, "password");
        if (email == null || email.trim().isEmpty() || password == null || password.isEmpty()) {
            return invalid("E-mail and password are required");
        }
        String key = email.trim().toLowerCase(Locale.ROOT);
        if (accounts.containsKey(key)) {
            return error(400, ACCOUNT_EXISTS, "An account with this e-mail exists");
        }
        Account account = new Account(String.valueOf(nextId++), email.trim(), password);
        account.profile.addProperty("user_id", account.userId);
        account.profile.addProperty("email", account.email);
        for (String field : new String[]{"first_name", "last_name", "language", "language_confirmed", "units"}) {
            put(account.profile, field, body.get(field));
        }
        if (!account.profile.has("language_confirmed")) {
            account.profile.addProperty("language_confirmed", 0); // every profile carries it (UserProfile reads an int)
        }
        accounts.put(key, account);
        Session session = newSession(account, str(body, "mobile_id"));
        JsonObject reply = new JsonObject();
        reply.addProperty("access_token", session.token);
        reply.addProperty("user_id", account.userId);
        return json(200, reply);
    }

    private Session newSession(Account account, String mobileId) {
        Session session = new Session(newToken(), account, mobileId);
        sessions.put(session.token, session);
        return session;
    }

    private Reply issueToken(Call c) {
        JsonObject body = c.object();
        Account account = user(str(body, "username") == null ? null : str(body, "username").trim());
        if (account == null || !account.password.equals(str(body, "password"))) {
            return error(401, INCORRECT_PASSWORD, "Wrong e-mail or password");
        }
        Session session = newSession(account, str(body, "mobile_id"));
        JsonObject reply = new JsonObject();
        reply.addProperty("token_value", session.token);
        reply.addProperty("user_id", account.userId);
        put(reply, "mobile_id", session.mobileId);
        return json(200, reply);
    }

    private Reply resetPassword(Call c) {
        String email = str(c.object(), "email");
        if (email == null) {
            return invalid("E-mail is required");
        }
        passwordResets.add(email);
        return noContent();
    }

    private Reply revokeToken(Call c) {
        String token = str(c.object(), "token_value");
        Session session = token == null ? null : sessions.get(token);
        if (session != null && session.account == c.account) {
            sessions.remove(token);
        }
        return noContent();
    }

    private Reply updateUser(Call c) {
        JsonObject body = c.object();
        if (body == null) {
            return invalid("Profile expected");
        }
        for (Map.Entry<String, JsonElement> field : body.entrySet()) {
            if (!field.getKey().equals("unset_attributes") && !List.of(PROFILE_LOCKED).contains(field.getKey())) {
                put(c.account.profile, field.getKey(), field.getValue());
            }
        }
        JsonElement unset = body.get("unset_attributes");
        if (unset != null && unset.isJsonArray()) {
            for (JsonElement name : unset.getAsJsonArray()) {
                if (!List.of(PROFILE_LOCKED).contains(name.getAsString())) {
                    c.account.profile.remove(name.getAsString());
                }
            }
        }
        return noContent();
    }

    private Reply changePassword(Call c) {
        JsonObject body = c.object();
        String oldPassword = str(body, "old_password");
        String newPassword = str(body, "new_password");
        if (newPassword == null || newPassword.isEmpty()) {
            return invalid("New password is required");
        }
        if (!c.account.password.equals(oldPassword)) {
            return error(400, INCORRECT_PASSWORD, "Wrong password");
        }
        if (newPassword.equals(oldPassword)) {
            return error(400, PASSWORD_NOT_CHANGED, "The new password equals the old one");
        }
        c.account.password = newPassword;
        return noContent();
    }

    private Reply deleteUser(Call c) {
        if (!c.account.password.equals(str(c.object(), "password"))) {
            return error(400, INCORRECT_PASSWORD, "Wrong password");
        }
        accounts.remove(c.account.email.toLowerCase(Locale.ROOT));
        sessions.values().removeIf(s -> s.account == c.account);
        return noContent();
    }

    private Reply userEvents(Call c) {
        JsonArray messages = c.array();
        if (messages == null) {
            return invalid("Message list expected");
        }
        for (JsonElement message : messages) {
            if (message.isJsonObject()) {
                c.account.events.add(message.getAsJsonObject());
            }
        }
        return noContent();
    }

    private Reply subscribe(Call c) {
        JsonObject body = c.object();
        if (str(body, "messaging_service_token") == null) {
            return invalid("Messaging token is required");
        }
        JsonObject subscriber = body.deepCopy();
        put(subscriber, "mobile_id", c.session.mobileId);
        c.account.subscribers.put(str(body, "application") + "|" + c.session.mobileId, subscriber);
        return noContent();
    }

    private Reply unsubscribe(Call c) {
        JsonObject body = c.object();
        c.account.subscribers.remove(str(body, "application") + "|" + str(body, "mobile_id"));
        return noContent();
    }

    // ---- activities ----

    private Reply uploadActivities(Call c) {
        JsonObject body = c.object();
        JsonObject root = body != null && body.get("root") != null && body.get("root").isJsonObject()
                ? body.getAsJsonObject("root") : null;
        JsonElement list = root == null ? null : root.get("activity_list");
        if (list == null || !list.isJsonArray()) {
            return invalid("Expected {\"root\":{\"activity_list\":[...]}}");
        }
        for (JsonElement item : list.getAsJsonArray()) {
            if (!item.isJsonObject() || lng(item.getAsJsonObject(), "start_time") == null) {
                return invalid("Every activity needs a numeric start_time");
            }
        }
        String bui = c.query.get("bui_serial");
        String du = c.query.get("du_serial");
        String lastSample = c.query.get("last_sample");
        JsonObject upload = body.deepCopy();
        JsonObject query = new JsonObject();
        put(query, "bui_serial", bui);
        put(query, "du_serial", du);
        put(query, "last_sample", lastSample);
        upload.add("query", query);
        c.account.activityUploads.add(upload);
        for (JsonElement item : list.getAsJsonArray()) {
            storeActivity(c.account, item.getAsJsonObject(), bui, du);
        }
        linkTrips(c.account);
        if (bui != null && du != null && lastSample != null) {
            JsonObject state = c.account.syncStates.computeIfAbsent(bui + "|" + du, k -> new JsonObject());
            state.addProperty("bui_serial", bui);
            state.addProperty("drive_unit_serial", du);
            Long before = lng(state, "activity_data_uploaded_until");
            Long now = number(lastSample);
            if (before == null || (now != null && now > before)) {
                state.addProperty("activity_data_uploaded_until", lastSample);
                state.addProperty("activity_data_cached_until", lastSample);
            }
        }
        return noContent();
    }

    private Reply uploadActivitiesGpb(Call c) {
        if (c.body.length == 0) {
            return invalid("Empty activity");
        }
        c.account.gpbUploads.add(c.body.clone());
        if (gpbDecoder != null) {
            JsonObject activity = gpbDecoder.apply(c.body.clone());
            if (activity == null || lng(activity, "start_time") == null) {
                return invalid("Activity could not be read");
            }
            storeActivity(c.account, activity, null, null);
            linkTrips(c.account);
        }
        return noContent();
    }

    /** Adds or updates (same display, type and start) one ride or trip from an activity_list entry. */
    private void storeActivity(Account account, JsonObject a, String buiSerial, String duSerial) {
        String type = str(a, "type") == null ? "BIKE_RIDE" : str(a, "type");
        boolean trip = type.equals("DAY") || type.equals("NORMAL_TRIP");
        String bui = str(a, "bui_serial") != null ? str(a, "bui_serial") : buiSerial;
        long start = lng(a, "start_time");
        String key = bui + "|" + type + "|" + start;
        Map<Long, Activity> map = trip ? account.trips : account.rides;
        Activity activity = null;
        for (Activity each : map.values()) {
            if (each.key.equals(key)) {
                activity = each;
            }
        }
        if (activity == null) {
            activity = new Activity(nextId++, key);
            map.put(activity.id, activity);
        }
        JsonObject h = activity.header;
        h.addProperty("id", activity.id);
        h.addProperty("start_time", start);
        for (String field : new String[]{"end_time", "operation_time", "driving_time", "total_distance", "calories", "status"}) {
            Long value = lng(a, field);
            if (value != null) {
                h.addProperty(field, value);
            }
        }
        h.addProperty("type", type);
        put(h, "bui_serial", bui);
        put(h, "title", str(a, "title"));
        if (trip && !h.has("header_rides_ids")) {
            h.add("header_rides_ids", new JsonArray());
        }
        JsonObject d = activity.details;
        for (String field : DETAIL_KEYS) {
            put(d, field, a.get(field));
        }
        d.addProperty("id", activity.id);
        d.addProperty("status", lng(h, "status") == null ? 0 : lng(h, "status"));
        if (!a.has("calories")) {
            d.addProperty("calories", dbl(h, "calories"));
        }
        if (!a.has("avg_speed")) {
            d.addProperty("avg_speed", speed(dbl(h, "total_distance"), dbl(h, "driving_time")));
        }
        put(d, "bui_decoded_serial_number", bui);
        put(d, "drive_unit_decoded_serial_number", duSerial);
        activity.lastModified = tick();
    }

    /** km/h from metres and seconds (0 when no time). */
    private static double speed(double metres, double seconds) {
        return seconds <= 0 ? 0 : metres / seconds * 3.6;
    }

    /** A trip holds the rides of its display that start within its time span. */
    private void linkTrips(Account account) {
        for (Activity trip : account.trips.values()) {
            long start = lng(trip.header, "start_time");
            Long end = lng(trip.header, "end_time");
            String bui = str(trip.header, "bui_serial");
            JsonArray ids = new JsonArray();
            for (Activity ride : account.rides.values()) {
                long rideStart = lng(ride.header, "start_time");
                String rideBui = str(ride.header, "bui_serial");
                if (rideStart >= start && (end == null || rideStart <= end)
                        && (bui == null || rideBui == null || bui.equals(rideBui))) {
                    ids.add(ride.id);
                }
            }
            if (!ids.equals(trip.header.get("header_rides_ids"))) {
                trip.header.add("header_rides_ids", ids);
                trip.lastModified = tick();
            }
        }
    }

    private Reply headers(Call c) {
        boolean rides = c.group(1).equals("ride");
        long since = Long.parseLong(c.group(2));
        Map<Long, Activity> map = rides ? c.account.rides : c.account.trips;
        Map<Long, Long> deleted = rides ? c.account.deletedRides : c.account.deletedTrips;
        long max = since;
        JsonArray headers = new JsonArray();
        for (Activity activity : map.values()) {
            if (activity.lastModified > since) {
                headers.add(activity.header.deepCopy());
                max = Math.max(max, activity.lastModified);
            }
        }
        JsonArray deletedIds = new JsonArray();
        for (Map.Entry<Long, Long> entry : deleted.entrySet()) {
            if (entry.getValue() > since) {
                deletedIds.add(entry.getKey());
                max = Math.max(max, entry.getValue());
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("headers", headers);
        reply.add("deleted_ids", deletedIds);
        reply.addProperty("new_max_last_modified", max);
        return json(200, reply);
    }

    private Activity find(Map<Long, Activity> map, String id) {
        try {
            return id == null ? null : map.get(Long.parseLong(id.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private Reply details(Call c) {
        if (c.group(1).equals("ride")) {
            Activity ride = find(c.account.rides, c.group(2));
            return ride == null ? notFound("Ride") : json(200, ride.details.deepCopy());
        }
        Activity trip = find(c.account.trips, c.group(2));
        return trip == null ? notFound("Trip") : json(200, tripDetails(c.account, trip));
    }

    /** A trip's details: what was sent for it, else summed from its rides. */
    private JsonObject tripDetails(Account account, Activity trip) {
        JsonObject d = trip.details.deepCopy();
        JsonArray coordinates = new JsonArray();
        double calories = 0, gain = 0, loss = 0, maxSpeed = 0, distance = 0, time = 0;
        for (JsonElement id : trip.header.getAsJsonArray("header_rides_ids")) {
            Activity ride = account.rides.get(id.getAsLong());
            if (ride == null) {
                continue;
            }
            JsonElement rideCoordinates = ride.details.get("coordinates");
            if (rideCoordinates != null && rideCoordinates.isJsonArray()) {
                coordinates.addAll(rideCoordinates.getAsJsonArray());
            }
            calories += dbl(ride.details, "calories");
            gain += dbl(ride.details, "elevation_gain");
            loss += dbl(ride.details, "elevation_loss");
            maxSpeed = Math.max(maxSpeed, dbl(ride.details, "max_speed"));
            distance += dbl(ride.header, "total_distance");
            time += dbl(ride.header, "driving_time");
        }
        if (!d.has("coordinates")) {
            d.add("coordinates", coordinates);
        }
        if (dbl(d, "calories") == 0) {
            d.addProperty("calories", calories);
        }
        if (!d.has("elevation_gain")) {
            d.addProperty("elevation_gain", gain);
        }
        if (!d.has("elevation_loss")) {
            d.addProperty("elevation_loss", loss);
        }
        if (!d.has("max_speed")) {
            d.addProperty("max_speed", maxSpeed);
        }
        if (dbl(d, "avg_speed") == 0) {
            d.addProperty("avg_speed", speed(distance, time));
        }
        return d;
    }

    private Reply rename(Call c) {
        boolean ride = c.group(1).equals("ride");
        JsonObject body = c.object();
        String title = str(body, "title");
        Activity activity = ride ? find(c.account.rides, str(body, "ride_id")) : find(c.account.trips, str(body, "trip_id"));
        if (activity == null) {
            return notFound(ride ? "Ride" : "Trip");
        }
        if (title == null) {
            activity.header.remove("title");
        } else {
            activity.header.addProperty("title", title);
        }
        activity.lastModified = tick();
        return noContent();
    }

    private Reply deleteRide(Call c) {
        Activity ride = find(c.account.rides, str(c.object(), "ride_id"));
        if (ride == null) {
            return notFound("Ride");
        }
        c.account.rides.remove(ride.id);
        c.account.deletedRides.put(ride.id, tick());
        linkTrips(c.account);
        return noContent();
    }

    private Reply syncStates(Call c) {
        JsonObject states = new JsonObject();
        states.addProperty("source", "BACKEND");
        states.addProperty("api_version", "v4");
        states.add("activity_sync_states", Account.array(c.account.syncStates.values()));
        JsonObject reply = new JsonObject();
        reply.add("sync_states", states);
        return json(200, reply);
    }

    private Reply syncDoneBui27x(Call c) {
        JsonArray list = c.array();
        if (list == null || list.size() == 0) {
            return invalid("Sync info list expected");
        }
        for (JsonElement item : list) {
            JsonObject info = item.getAsJsonObject();
            String serial = str(info, "bui_serial");
            c.account.syncedUntil.put(serial, str(info, "synced_until"));
            // The app names the display by its encoded serial here.
            for (JsonObject bui : c.account.bui27x.values()) {
                if (serial != null && serial.equals(str(bui, "encoded_serial_number"))) {
                    put(bui, "last_synced", str(info, "synced_until"));
                }
            }
        }
        return json(200, list.get(0));
    }

    private Reply syncDoneBui3xx(Call c) {
        JsonArray list = c.array();
        if (list == null) {
            return invalid("Sync info list expected");
        }
        for (JsonElement item : list) {
            JsonObject info = item.getAsJsonObject();
            c.account.syncedUntil.put(str(info, "serial_number"), str(info, "synced_until"));
        }
        return noContent();
    }

    // ---- statistics ----

    private Reply statistics(Call c) {
        Map<YearMonth, double[]> months = new TreeMap<>();
        double totalDistance = 0, totalGain = 0;
        for (Activity ride : c.account.rides.values()) {
            YearMonth month = YearMonth.from(Instant.ofEpochMilli(millis(lng(ride.header, "start_time"))).atZone(ZoneOffset.UTC));
            double[] sums = months.computeIfAbsent(month, m -> new double[4]);
            sums[0] += dbl(ride.header, "total_distance");
            sums[1] += dbl(ride.header, "driving_time");
            sums[2] += dbl(ride.details, "calories");
            sums[3] += dbl(ride.details, "elevation_gain");
            totalDistance += dbl(ride.header, "total_distance");
            totalGain += dbl(ride.details, "elevation_gain");
        }
        YearMonth now = YearMonth.now(ZoneOffset.UTC);
        double best = 0;
        for (double[] sums : months.values()) {
            best = Math.max(best, sums[0]);
        }
        JsonObject total = new JsonObject();
        total.addProperty("distance", Math.round(totalDistance));
        total.addProperty("elevation_gain", Math.round(totalGain));
        JsonObject reply = new JsonObject();
        reply.add("current_month", monthStatistics(months.get(now)));
        reply.add("last_month", monthStatistics(months.get(now.minusMonths(1))));
        reply.addProperty("best_month_distance", Math.round(best));
        reply.add("total_statistics", total);
        return json(200, reply);
    }

    private static JsonObject monthStatistics(double[] sums) {
        double[] s = sums == null ? new double[4] : sums;
        JsonObject month = new JsonObject();
        month.addProperty("distance", Math.round(s[0]));
        month.addProperty("average_speed", speed(s[0], s[1]));
        month.addProperty("calories_burned", Math.round(s[2]));
        month.addProperty("elevation_gain", Math.round(s[3]));
        return month;
    }

    /** Ride distance per day of the last 30 days (oldest first) in the caller's UTC offset (minutes). */
    private Reply dashboard(Call c) {
        Long offset = number(c.query.getOrDefault("timezone", "0"));
        long offsetMinutes = offset == null ? 0 : offset;
        ZoneId zone = ZoneOffset.ofTotalSeconds((int) Math.max(-64800, Math.min(64800, offsetMinutes * 60)));
        LocalDate today = LocalDate.now(zone);
        double[] days = new double[30];
        double total = 0;
        for (Activity ride : c.account.rides.values()) {
            LocalDate day = Instant.ofEpochMilli(millis(lng(ride.header, "start_time"))).atZone(zone).toLocalDate();
            long back = today.toEpochDay() - day.toEpochDay();
            double distance = dbl(ride.header, "total_distance");
            total += distance;
            if (back >= 0 && back < 30) {
                days[29 - (int) back] += distance;
            }
        }
        JsonArray distances = new JsonArray();
        for (double day : days) {
            distances.add(day);
        }
        JsonObject reply = new JsonObject();
        reply.add("last_30_days_distances", distances);
        reply.addProperty("last_fullsync", String.valueOf(System.currentTimeMillis()));
        reply.addProperty("total_distance", total);
        reply.addProperty("total_rides", c.account.rides.size());
        return json(200, reply);
    }

    // ---- navigation ----

    private Reply destinations(Call c) {
        Long since = number(c.query.getOrDefault("timestamp", "0"));
        if (since == null) {
            return invalid("Numeric timestamp expected");
        }
        return json(200, changedSince(c.account.destinations.values(), since, "destinations", Function.identity()));
    }

    private Reply routeList(Call c) {
        Long since = number(c.query.getOrDefault("timestamp", "0"));
        if (since == null) {
            return invalid("Numeric timestamp expected");
        }
        return json(200, changedSince(c.account.routes.values(), since, "routes", route -> {
            JsonObject summary = route.deepCopy();
            if ("GPX".equals(str(route, "type"))) {
                // The list holds no track: an empty array, which the app fetches the details for.
                summary.add("gpx_points", new JsonArray());
                summary.remove("alternative_gpx_points");
            }
            return summary;
        }));
    }

    private static JsonObject changedSince(Iterable<JsonObject> items, long since, String name,
                                           Function<JsonObject, JsonObject> view) {
        long max = since;
        JsonArray list = new JsonArray();
        for (JsonObject item : items) {
            long modified = lng(item, "last_modified_at");
            if (modified > since) {
                list.add(view.apply(item.deepCopy()));
                max = Math.max(max, modified);
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("max_last_modified", max);
        reply.add(name, list);
        return reply;
    }

    private Reply routeDetails(Call c) {
        JsonObject route = c.account.routes.get(Long.parseLong(c.group(1)));
        return route == null ? notFound("Route") : json(200, route.deepCopy());
    }

    private Reply saveRoute(Call c) {
        JsonObject body = c.object();
        if (body == null) {
            return invalid("Route expected");
        }
        Long id = lng(body, "id");
        JsonObject old = id == null ? null : c.account.routes.get(id);
        if (id != null && old == null) {
            return notFound("Route");
        }
        long now = tick();
        JsonObject route = body.deepCopy();
        if (id == null) {
            id = nextId++;
        }
        route.addProperty("id", id);
        if (lng(route, "created_at") == null) {
            route.addProperty("created_at", old != null && lng(old, "created_at") != null ? lng(old, "created_at") : now);
        }
        route.addProperty("last_modified_at", now);
        if (!route.has("deleted")) {
            route.addProperty("deleted", 0);
        }
        // The app reads the via points of every route that is not GPX: an empty list when none were sent.
        if (!"GPX".equals(str(route, "type")) && !(route.get("intermediate_destinations") instanceof JsonArray)) {
            route.add("intermediate_destinations", new JsonArray());
        }
        c.account.routes.put(id, route);
        return noContent();
    }

    // ---- devices ----

    private Reply myEbikes(Call c) {
        JsonArray bikes = new JsonArray();
        for (JsonObject du : c.account.driveUnits.values()) {
            String serial = str(du, "serial_number");
            JsonObject bike = new JsonObject();
            bike.add("drive_unit", part(serial, str(du, "part_number")));
            JsonArray buis = new JsonArray();
            for (String bui : c.account.buiLinks.getOrDefault(serial, Collections.emptySet())) {
                JsonObject device = c.account.bui27x.containsKey(bui) ? c.account.bui27x.get(bui) : c.account.bui3xx.get(bui);
                if (device != null) {
                    buis.add(part(bui, str(device, "type_part_number")));
                }
            }
            JsonArray packs = new JsonArray();
            for (String battery : c.account.batteryLinks.getOrDefault(serial, Collections.emptySet())) {
                JsonObject device = c.account.batteries.get(battery);
                if (device != null) {
                    packs.add(part(battery, str(device, "part_number")));
                }
            }
            bike.add("buis", buis);
            bike.add("batteries", packs);
            bikes.add(bike);
        }
        JsonObject reply = new JsonObject();
        reply.add("my_ebikes", bikes);
        return json(200, reply);
    }

    private static JsonObject part(String serial, String partNumber) {
        JsonObject part = new JsonObject();
        put(part, "serial", serial);
        put(part, "part_number", partNumber);
        return part;
    }

    private Reply deleteEbike(Call c) {
        String serial = str(c.object(), "drive_unit_serial");
        if (serial == null || c.account.driveUnits.remove(serial) == null) {
            return notFound("eBike");
        }
        c.account.buiLinks.remove(serial);
        c.account.batteryLinks.remove(serial);
        return noContent();
    }

    private Reply buis(Call c) {
        JsonArray bui27x = new JsonArray();
        for (JsonObject bui : c.account.bui27x.values()) {
            JsonObject copy = bui.deepCopy();
            copy.remove("bui_name");
            Long uploaded = null;
            for (JsonObject state : c.account.syncStates.values()) {
                Long until = lng(state, "activity_data_uploaded_until");
                if (str(bui, "serial_number").equals(str(state, "bui_serial")) && until != null) {
                    uploaded = uploaded == null ? until : Math.max(uploaded, until);
                }
            }
            if (uploaded != null) {
                copy.addProperty("activities_uploaded_until", String.valueOf(uploaded));
            }
            bui27x.add(copy);
        }
        JsonArray bui330 = new JsonArray();
        JsonArray bui350 = new JsonArray();
        for (JsonObject bui : c.account.bui3xx.values()) {
            String hint = (str(bui, "device_line_name") + " " + str(bui, "type_part_number")).toLowerCase(Locale.ROOT);
            (hint.contains("350") ? bui350 : bui330).add(bui.deepCopy());
        }
        JsonObject reply = new JsonObject();
        reply.add("bui27x", bui27x);
        reply.add("bui330", bui330);
        reply.add("bui350", bui350);
        return json(200, reply);
    }

    /** A bui3xx display (device type "BUI_3XX"), listed as a bui350 when its line name or part number says 350. */
    private static JsonObject bui3xx(JsonObject old, String serial, String name, String lineName, String partNumber,
                                     String software) {
        JsonObject bui = old == null ? new JsonObject() : old;
        put(bui, "serial_number", serial);
        put(bui, "device_name", name);
        put(bui, "device_line_name", lineName);
        put(bui, "type_part_number", partNumber);
        put(bui, "software_version", software);
        bui.addProperty("device_type", "BUI_3XX");
        return bui;
    }

    private Reply registerBui(Call c) {
        JsonObject body = c.object();
        if (body == null) {
            return invalid("Device registration expected");
        }
        String token = newToken();
        String serial = str(body, "serial_number");
        if (serial != null) {
            JsonObject bui = bui3xx(c.account.bui3xx.get(serial), serial, str(body, "device_name"),
                    str(body, "device_line_name"), str(body, "part_number"), str(body, "software_version"));
            bui.addProperty("rollout_security_token", token);
            c.account.bui3xx.put(serial, bui);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("token_value", token);
        put(reply, "mobile_id", c.session.mobileId);
        return json(200, reply);
    }

    private Reply deleteBui(Call c) {
        String serial = str(c.object(), "bui_serial");
        boolean removed = serial != null && (c.account.bui27x.remove(serial) != null | c.account.bui3xx.remove(serial) != null);
        if (!removed) {
            return notFound("Display");
        }
        for (Set<String> links : c.account.buiLinks.values()) {
            links.remove(serial);
        }
        return noContent();
    }

    private Reply deleteBattery(Call c) {
        String serial = str(c.object(), "serial_number");
        if (serial == null || c.account.batteries.remove(serial) == null) {
            return notFound("Battery");
        }
        for (Set<String> links : c.account.batteryLinks.values()) {
            links.remove(serial);
        }
        return noContent();
    }

    private JsonArray driveUnitList(Account account) {
        JsonArray list = new JsonArray();
        for (JsonObject du : account.driveUnits.values()) {
            // A drive unit always carries its (possibly empty) settings, as the app's DriveUnitDevice reads them.
            JsonObject copy = du.deepCopy();
            if (!(copy.get("settings_modified_at") instanceof JsonObject)) {
                copy.add("settings_modified_at", new JsonObject());
            }
            for (String field : new String[]{"custom_assistance_levels", "favorite_screens"}) {
                if (!(copy.get(field) instanceof JsonArray)) {
                    copy.add(field, new JsonArray());
                }
            }
            list.add(copy);
        }
        return list;
    }

    /** Stores the drive unit and batteries of a system set and links them (and the display) together. */
    private void storeSystem(Account account, String buiSerial, JsonObject du, JsonElement packs) {
        String duSerial = str(du, "serial_number");
        if (duSerial != null) {
            JsonObject unit = account.driveUnits.computeIfAbsent(duSerial, k -> new JsonObject());
            unit.addProperty("device_type", "drive_unit");
            unit.addProperty("serial_number", duSerial);
            unit.addProperty("encoded_serial_number", encodedSerial(duSerial));
            put(unit, "part_number", str(du, "type_part_number"));
            put(unit, "software_version", str(du, "software_version"));
            put(unit, "hardware_version", str(du, "hardware_version"));
            put(unit, "max_speed_for_udam", du.get("max_speed_for_udam"));
            put(unit, "max_assist_factor", du.get("max_assist_factor"));
            JsonElement maker = du.get("bike_manufacturer");
            if (maker != null && maker.isJsonObject()) {
                put(unit, "bike_manufacturer_name", str(maker.getAsJsonObject(), "name"));
                if (!unit.has("device_name")) {
                    put(unit, "device_name", str(maker.getAsJsonObject(), "name"));
                }
            }
            Long maxSpeed = lng(unit, "max_speed_for_udam");
            unit.addProperty("is_s_pedelec", maxSpeed != null && maxSpeed > 25 ? 1 : 0);
            if (buiSerial != null) {
                account.buiLinks.computeIfAbsent(duSerial, k -> new LinkedHashSet<>()).add(buiSerial);
            }
        }
        if (packs != null && packs.isJsonArray()) {
            for (JsonElement item : packs.getAsJsonArray()) {
                JsonObject pack = item.getAsJsonObject();
                String serial = str(pack, "serial_number");
                if (serial == null) {
                    continue;
                }
                JsonObject battery = account.batteries.computeIfAbsent(serial, k -> new JsonObject());
                battery.addProperty("serial_number", serial);
                put(battery, "part_number", str(pack, "type_part_number"));
                put(battery, "software_version", str(pack, "software_version"));
                put(battery, "hardware_version", str(pack, "hardware_version"));
                if (duSerial != null) {
                    account.batteryLinks.computeIfAbsent(duSerial, k -> new LinkedHashSet<>()).add(serial);
                }
            }
        }
    }

    /** The backend's encoded form of a drive unit serial (the app keys bike settings and the lock service by it). */
    private static String encodedSerial(String serial) {
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(serial.getBytes(StandardCharsets.UTF_8));
    }

    private Reply systemBui27x(Call c) {
        JsonObject body = c.object();
        JsonObject bui = body == null || !(body.get("bui") instanceof JsonObject) ? null : body.getAsJsonObject("bui");
        String encoded = str(bui, "serial_number");
        if (encoded == null) {
            return invalid("The system set needs a display serial number");
        }
        // The display reports its serial encoded: the digits at odd places, after leading zeros.
        StringBuilder digits = new StringBuilder();
        for (int i = 1; i < encoded.length(); i += 2) {
            digits.append(encoded.charAt(i));
        }
        String serial = digits.toString().replaceFirst("^0+(?!$)", "");
        JsonObject device = c.account.bui27x.computeIfAbsent(serial, k -> new JsonObject());
        device.addProperty("device_type", "BUI_27X");
        device.addProperty("serial_number", serial);
        device.addProperty("encoded_serial_number", encoded);
        put(device, "device_name", str(bui, "device_name") != null ? str(bui, "device_name") : str(bui, "bui_name"));
        put(device, "bui_name", str(bui, "bui_name"));
        put(device, "type_part_number", str(bui, "type_part_number"));
        put(device, "software_version", str(bui, "application_version"));
        put(device, "map_version", str(bui, "map_version"));
        JsonObject du = body.get("drive_unit") instanceof JsonObject ? body.getAsJsonObject("drive_unit") : null;
        storeSystem(c.account, serial, du, body.get("battery_packs"));
        JsonObject reply = new JsonObject();
        reply.addProperty("wifi_token", newToken());
        return json(200, reply);
    }

    private Reply systemBui3xx(Call c) {
        JsonObject body = c.object();
        JsonObject bui = body == null || !(body.get("bui") instanceof JsonObject) ? null : body.getAsJsonObject("bui");
        String serial = str(bui, "serial_number");
        if (serial == null) {
            return invalid("The system set needs a display serial number");
        }
        JsonObject device = bui3xx(c.account.bui3xx.get(serial), serial, str(bui, "device_name"),
                str(bui, "device_line_name"), str(bui, "part_number"), str(bui, "software_version"));
        put(device, "map_version", str(bui, "map_version"));
        c.account.bui3xx.put(serial, device);
        JsonObject du = body.get("drive_unit") instanceof JsonObject ? body.getAsJsonObject("drive_unit") : null;
        storeSystem(c.account, serial, du, body.get("battery_packs"));
        return noContent();
    }

    private Reply updateDriveUnits(Call c) {
        JsonObject body = c.object();
        JsonElement items = body == null ? null : body.get("items");
        if (items == null || !items.isJsonArray()) {
            return invalid("Expected {\"items\":[...]}");
        }
        for (JsonElement item : items.getAsJsonArray()) {
            JsonObject profile = item.getAsJsonObject();
            String serial = str(profile, "serial_number");
            if (serial == null) {
                return invalid("Every item needs a serial_number");
            }
            JsonObject unit = c.account.driveUnits.computeIfAbsent(serial, k -> new JsonObject());
            unit.addProperty("device_type", "drive_unit");
            unit.addProperty("serial_number", serial);
            unit.addProperty("encoded_serial_number", encodedSerial(serial));
            put(unit, "part_number", str(profile, "part_number"));
            for (String field : new String[]{"custom_assistance_levels", "favorite_screens", "settings_modified_at"}) {
                put(unit, field, profile.get(field));
            }
        }
        return json(200, driveUnitList(c.account));
    }

    private Reply settings(Call c) {
        JsonObject user = new JsonObject();
        user.addProperty("id", c.account.userId);
        for (String field : new String[]{"language", "language_confirmed", "units", "time_format", "date_format",
                "overall_fitness", "detailed_fitness", "s_pedelec", "fitness_data_allowed", "fitness_data_allowed_since",
                "geo_data_allowed", "geo_data_allowed_since", "analytics_allowed", "analytics_allowed_since",
                "acknowledged_iotp_version"}) {
            put(user, field, c.account.profile.get(field));
        }
        for (String flag : new String[]{"fitness_data_allowed", "geo_data_allowed", "analytics_allowed",
                "acknowledged_iotp_version"}) {
            if (!user.has(flag)) {
                user.addProperty(flag, 0); // not given or acknowledged until the profile says so; the app reads a number
            }
        }
        JsonArray bikes = new JsonArray();
        for (JsonObject du : c.account.driveUnits.values()) {
            JsonObject bike = new JsonObject();
            put(bike, "name", str(du, "device_name"));
            // The app keys a bike's settings by the drive unit's encoded serial.
            put(bike, "drive_unit_serial", str(du, "encoded_serial_number"));
            // The app reads the timestamps object of every bike (BikeSettingsTimestamps).
            bike.add("modified_at", du.get("settings_modified_at") instanceof JsonObject
                    ? du.get("settings_modified_at").deepCopy() : new JsonObject());
            put(bike, "favorite_screens", du.get("favorite_screens"));
            // The drive unit's assistance curves as the display keeps them: numbered levels of "x,y" points.
            JsonArray levels = new JsonArray();
            if (du.get("custom_assistance_levels") instanceof JsonArray) {
                for (JsonElement curve : du.getAsJsonArray("custom_assistance_levels")) {
                    JsonObject level = new JsonObject();
                    level.addProperty("level", levels.size() + 1);
                    for (int i = 0; i < curve.getAsJsonArray().size(); i++) {
                        JsonObject point = curve.getAsJsonArray().get(i).getAsJsonObject();
                        level.addProperty("point" + (i + 1), point.get("x").getAsInt() + "," + point.get("y").getAsInt());
                    }
                    levels.add(level);
                }
            }
            bike.add("custom_assistance_levels", levels);
            bikes.add(bike);
        }
        JsonArray buis = new JsonArray();
        for (JsonObject bui : c.account.bui27x.values()) {
            JsonObject entry = new JsonObject();
            put(entry, "bui_name", str(bui, "bui_name") != null ? str(bui, "bui_name") : str(bui, "device_name"));
            put(entry, "bui_serial", str(bui, "serial_number"));
            buis.add(entry);
        }
        JsonObject settings = new JsonObject();
        settings.add("user_settings", user);
        settings.add("bike_settings", bikes);
        settings.add("bui_settings", buis);
        JsonObject reply = new JsonObject();
        reply.add("settings", settings);
        return json(200, reply);
    }

    private Reply consumption(Call c) {
        JsonObject reply = new JsonObject();
        reply.add("drive_unit_consumption_list", Account.array(c.account.consumption.values()));
        return json(200, reply);
    }

    private Reply updateConsumption(Call c) {
        JsonObject body = c.object();
        JsonElement list = body == null ? null : body.get("drive_unit_consumption_list");
        if (list == null || !list.isJsonArray()) {
            return invalid("Expected drive_unit_consumption_list");
        }
        for (JsonElement item : list.getAsJsonArray()) {
            String serial = str(item.getAsJsonObject(), "drive_unit_serial");
            if (serial != null) {
                c.account.consumption.put(serial, item.getAsJsonObject());
            }
        }
        return noContent();
    }

    /** The lock key of a drive unit stays the same for lock and unlock. */
    private Reply lockService(Call c) {
        String serial = str(c.object(), "encoded_serial_number");
        if (serial == null) {
            return invalid("Encoded serial number is required");
        }
        String key = c.account.serviceKeys.computeIfAbsent(serial, k -> newToken());
        if (c.group(1).equals("lock")) {
            c.account.lockedServices.add(serial);
        } else {
            c.account.lockedServices.remove(serial);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("key", key);
        return json(200, reply);
    }

    // ---- licences, news, firmware ----

    /** No licence is ever granted: every purchase registration is refused. */
    private Reply purchase(Call c) {
        JsonObject body = c.object();
        if (body != null) {
            c.account.purchaseRequests.add(body);
        }
        return error(400, INVALID_INPUT, "Purchase not accepted");
    }

    private JsonArray newsList() {
        List<JsonObject> items = new ArrayList<>(news.values());
        items.sort((a, b) -> Long.compare(lng(b, "date"), lng(a, "date")));
        JsonArray list = new JsonArray();
        for (JsonObject item : items) {
            list.add(item.deepCopy());
        }
        return list;
    }

    private Reply newsItem(Call c) {
        JsonObject item = news.get(c.group(1));
        return item == null ? notFound("News") : json(200, item.deepCopy());
    }

    private Reply newsImage(Call c) {
        byte[] image = newsImages.get(c.group(1));
        return image == null ? notFound("Image") : new Reply(200, "image/png", image);
    }

    private JsonObject fotaUrl() {
        String root = "http://127.0.0.1:" + port() + "/fota";
        JsonObject reply = new JsonObject();
        reply.addProperty("fota_url", root);
        reply.addProperty("fota_url_including_tenant", "http://127.0.0.1:" + port() + FOTA_PATH);
        return reply;
    }

    /**
     * The update server's device controller API. The app asks for a display's controller at the
     * tenant URL itself and names the display by its rollout token ({@code TargetToken <token>}).
     * The poll links the config data until the display's data came, and the deployment while
     * firmware of another version than the display's is assigned to it.
     */
    private Reply fota(String method, String path, String authorization, byte[] body) throws IOException {
        String token = authorization == null ? "" : authorization.replaceFirst("^TargetToken ", "");
        JsonObject bui = null;
        for (Account account : accounts.values()) {
            for (JsonObject candidate : account.bui3xx.values()) {
                if (token.equals(str(candidate, "rollout_security_token"))) {
                    bui = candidate;
                }
            }
        }
        if (bui == null) {
            return error(401, 0, "Unknown target");
        }
        String serial = str(bui, "serial_number");
        String controller = "http://127.0.0.1:" + port() + FOTA_PATH + "/controller/v1/" + serial;
        Firmware assigned = firmware.get(serial);
        boolean offered = assigned != null && !assigned.version.equals(str(bui, "software_version"));
        if (path.isEmpty() && method.equals("GET")) {
            JsonObject polling = new JsonObject();
            polling.addProperty("sleep", "12:00:00");
            JsonObject config = new JsonObject();
            config.add("polling", polling);
            JsonObject links = new JsonObject();
            if (!bui.has("fota_config_data")) {
                links.add("configData", link(controller + "/configData"));
            }
            if (offered) {
                links.add("deploymentBase", link(controller + "/deploymentBase/" + assigned.actionId));
            }
            JsonObject reply = new JsonObject();
            reply.add("config", config);
            reply.add("_links", links);
            return json(200, reply);
        }
        Matcher match = FOTA_RESOURCE.matcher(path);
        if (!match.matches() || !match.group(1).equals(serial)) {
            return notFound("Resource");
        }
        if (match.group(2).equals("configData") && method.equals("PUT")) {
            JsonElement data = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            bui.add("fota_config_data", data);
            return json(200, new JsonObject());
        }
        String action = match.group(3) != null ? match.group(3) : match.group(4);
        if (!offered || !method.equals("GET") || Long.parseLong(action) != assigned.actionId) {
            return notFound("Deployment");
        }
        String fileName = serial + "_" + assigned.version + ".bin";
        if (match.group(5) != null) {
            return match.group(5).equals(fileName) ? new Reply(200, "application/octet-stream", assigned.file) : notFound("Artifact");
        }
        JsonObject hashes = new JsonObject();
        hashes.addProperty("md5", assigned.md5);
        JsonObject artifactLinks = new JsonObject();
        artifactLinks.add("download", link(controller + "/softwaremodules/" + assigned.actionId + "/artifacts/" + fileName));
        JsonObject artifact = new JsonObject();
        artifact.addProperty("filename", fileName);
        artifact.add("hashes", hashes);
        artifact.addProperty("size", assigned.file.length);
        artifact.add("_links", artifactLinks);
        JsonArray artifacts = new JsonArray();
        artifacts.add(artifact);
        JsonArray metadata = new JsonArray();
        if (assigned.minRequiredAppVersion != null) {
            JsonObject entry = new JsonObject();
            entry.addProperty("key", "minRequiredAppVersionAndroid");
            entry.addProperty("value", assigned.minRequiredAppVersion);
            metadata.add(entry);
        }
        JsonObject chunk = new JsonObject();
        chunk.addProperty("part", "os");
        chunk.addProperty("version", assigned.version);
        chunk.addProperty("name", str(bui, "device_line_name") + " firmware");
        chunk.add("artifacts", artifacts);
        chunk.add("metadata", metadata);
        JsonArray chunks = new JsonArray();
        chunks.add(chunk);
        JsonObject deployment = new JsonObject();
        deployment.addProperty("download", "forced");
        deployment.addProperty("update", "forced");
        deployment.add("chunks", chunks);
        JsonObject reply = new JsonObject();
        reply.addProperty("id", String.valueOf(assigned.actionId));
        reply.add("deployment", deployment);
        return json(200, reply);
    }

    private static JsonObject link(String href) {
        JsonObject link = new JsonObject();
        link.addProperty("href", href);
        return link;
    }

    private static String md5(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
