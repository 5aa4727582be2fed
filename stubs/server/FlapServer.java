// Stand-in server: the local replacement for the app's Flap server (and its ad and usage hosts), on
// the JDK's com.sun.net.httpserver. The app reaches it through the "server_baseurl" preference (and
// config.json's UsageV2Host, the "adserver_baseurl" preference). It serves the static config files
// and answers the Flap calls from what FlapStore holds, seeded from stubs/server/data.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public final class FlapServer {
    private final HttpServer http;
    private final ExecutorService pool;
    private final String url;
    private final FlapStore store;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private volatile String maintenance;

    private FlapServer(int port, File dataDir) throws IOException {
        // Unlike the Flap server the app normally reaches over the network, this one listens only
        // on the loopback address, so only the same machine can connect; with port 0 the system
        // picks a free port, and the URL reads the chosen one back from getAddress.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        url = "http://127.0.0.1:" + http.getAddress().getPort();
        store = new FlapStore(dataDir, url);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "flap-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on a free localhost port with the data in stubs/server/data. */
    public static FlapServer start() {
        return start(0);
    }

    /** Starts a server on the given port (0 = a free one), e.g. again on the port of one stopped. */
    public static FlapServer start(int port) {
        try {
            return new FlapServer(port, dataDir());
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the stand-in server", e);
        }
    }

    /** The base URL, without a trailing slash. */
    public String url() {
        return url;
    }

    /** Where the app uploads usage (config.json's UsageV2Host). */
    public String usageUrl() {
        return url + "/usage";
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    // ---- what tests read and set -----------------------------------------------------------

    /** Each usage upload received, as the decoded JSON array of its events. */
    public List<List<Object>> usageBatches() {
        synchronized (store) {
            return new ArrayList<>(store.usage);
        }
    }

    /** Replaces a static file's content ({{server}} = this URL): it gets a new ETag and a later Last-Modified. */
    public void setStaticFile(String name, String content) {
        store.setFile(name, content, System.currentTimeMillis());
    }

    public String staticFile(String name) {
        synchronized (store) {
            FlapStore.StaticFile f = store.files.get(name);
            return f == null ? null : new String(f.body, StandardCharsets.UTF_8);
        }
    }

    public String etag(String name) {
        synchronized (store) {
            FlapStore.StaticFile f = store.files.get(name);
            return f == null ? null : f.etag;
        }
    }

    /** The user's favorite section ids, in order. */
    public List<String> favorites(long uid) {
        synchronized (store) {
            FlapStore.User u = store.users.get(uid);
            return u == null ? null : u.favorites.stream().map(f -> (String) f.get("remoteid")).collect(Collectors.toList());
        }
    }

    /** The user's magazines, in order, each as its section: title, description, magazineTarget, ... */
    public List<Map<String, Object>> magazines(long uid) {
        synchronized (store) {
            FlapStore.User u = store.users.get(uid);
            return u == null ? null : u.magazines.stream().map(id -> new LinkedHashMap<>(store.sections.get(id))).collect(Collectors.toList());
        }
    }

    /** The user ids the user blocked. */
    public List<String> blocked(long uid) {
        synchronized (store) {
            return new ArrayList<>(store.users.get(uid).blocked);
        }
    }

    public int favoritesVersion(long uid) {
        synchronized (store) {
            FlapStore.User u = store.users.get(uid);
            return u == null ? -1 : u.favoritesVersion;
        }
    }

    /** The item ids the user marked read, by section id. */
    public Map<String, List<String>> readMarks(long uid) {
        synchronized (store) {
            FlapStore.User u = store.users.get(uid);
            Map<String, List<String>> out = new LinkedHashMap<>();
            if (u != null) u.read.forEach((k, v) -> out.put(k, new ArrayList<>(v)));
            return out;
        }
    }

    /** The user's stored state as JSON and its revision. */
    public String userState(long uid) {
        synchronized (store) {
            FlapStore.User u = store.users.get(uid);
            return u == null ? null : u.stateRevision + " " + Json.write(u.stateData);
        }
    }

    /** The email address the user's account holds. */
    public String email(long uid) {
        synchronized (store) {
            FlapStore.User u = store.users.get(uid);
            return u == null ? null : u.email;
        }
    }

    /** The user's info as the server answers it: the profile (the "flipboard" service), services and read-later services. */
    public Map<String, Object> userInfo(long uid) {
        synchronized (store) {
            FlapStore.User u = store.users.get(uid);
            return u == null ? null : store.userInfo(u);
        }
    }

    /** The user's token for the service expires: the service's sections ask to sign in again until a new sign-in. */
    public void expireToken(long uid, String service) {
        synchronized (store) {
            for (Map<String, Object> s : store.users.get(uid).services) {
                if (service.equals(s.get("service"))) s.remove("token");
            }
        }
    }

    /** The user id a username (or a created service account, e.g. "facebook100000000000002") has. */
    public long uid(String username) {
        synchronized (store) {
            return store.users.values().stream().filter(u -> username.equalsIgnoreCase(u.username)).mapToLong(u -> u.uid).findFirst().orElse(-1);
        }
    }

    /** The push registration ids the user's devices registered, in order. */
    public List<String> pushTokens(long uid) {
        synchronized (store) {
            FlapStore.User u = store.users.get(uid);
            return u == null ? null : new ArrayList<>(u.pushTokens);
        }
    }

    /** Stores what a user shared with another user, as the compose call does. */
    public void addShare(long fromUid, long targetUid, String itemId, String message) {
        store.share(String.valueOf(fromUid), List.of(String.valueOf(targetUid)), itemId, message, null);
    }

    /** Adds a comment by a user to an item; the next commentary or activity answer includes it. */
    public void addComment(String itemId, String userid, String text) {
        store.addActivity(itemId, "comment", userid, text);
    }

    /** The item's comments in order (id, userid, text, parentCommentId of a reply). */
    public List<Map<String, Object>> comments(String itemId) {
        synchronized (store) {
            return store.activity.getOrDefault(itemId, List.of()).stream().filter(a -> "comment".equals(a.get("type")))
                    .map(a -> (Map<String, Object>) new LinkedHashMap<>(a)).collect(Collectors.toList());
        }
    }

    /** The userids that like the item. */
    public List<String> likes(String itemId) {
        synchronized (store) {
            return store.activity.getOrDefault(itemId, List.of()).stream().filter(a -> "like".equals(a.get("type")))
                    .map(a -> (String) a.get("userid")).collect(Collectors.toList());
        }
    }

    /** The reports of items and magazines (userid, oid, section, url, type), in order. */
    public List<Map<String, Object>> flags() {
        synchronized (store) {
            return store.flags.stream().map(f -> (Map<String, Object>) new LinkedHashMap<>(f)).collect(Collectors.toList());
        }
    }

    /** What the user asked for less of (type "url" or "topic", value, section), in order. */
    public List<Map<String, Object>> negativePreferences(long uid) {
        synchronized (store) {
            FlapStore.User u = store.users.get(uid);
            return u == null ? null : u.negativePreferences.stream().map(p -> (Map<String, Object>) new LinkedHashMap<>(p)).collect(Collectors.toList());
        }
    }

    /** The user ids of a magazine's contributors (other than its owner). */
    public List<String> contributors(String sectionId) {
        synchronized (store) {
            Map<String, Object> s = store.sections.get(sectionId);
            List<String> out = new ArrayList<>();
            if (s != null && s.get("contributors") instanceof List) for (Object id : (List<?>) s.get("contributors")) out.add(String.valueOf(id));
            return out;
        }
    }

    /** Stores an ad (a JSON object; "section_id" limits it to one section) that ad queries then answer. */
    public void addAd(String adJson) {
        synchronized (store) {
            store.ads.add(castMap(Json.parse(adJson)));
        }
    }

    /** Ad impressions, clicks and metrics received, with their parameters and "event_kind". */
    public List<Map<String, Object>> adEvents() {
        synchronized (store) {
            return new ArrayList<>(store.adEvents);
        }
    }

    /** With a reason, every /v1 call answers 418 "down for maintenance"; null ends it. */
    public void setMaintenance(String reason) {
        maintenance = reason;
    }

    /** Every request received, as "METHOD /path -> status". */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    // ---- HTTP ------------------------------------------------------------------------------

    private static final class Call {
        final HttpExchange ex;
        final String path;
        final Map<String, List<String>> params = new LinkedHashMap<>();

        Call(HttpExchange ex) {
            this.ex = ex;
            this.path = ex.getRequestURI().getRawPath();
        }

        String p(String name) {
            List<String> v = params.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        List<String> all(String name) {
            return params.getOrDefault(name, Collections.emptyList());
        }

        int i(String name, int dflt) {
            try {
                return Integer.parseInt(p(name));
            } catch (RuntimeException e) {
                return dflt;
            }
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int status;
        try {
            Call c = new Call(ex);
            parse(ex.getRequestURI().getRawQuery(), c.params);
            byte[] body = ex.getRequestBody().readAllBytes();
            if ("deflate".equalsIgnoreCase(c.header("Content-Encoding"))) body = inflate(body);
            String type = c.header("Content-Type");
            if (body.length > 0 && (type == null || type.startsWith("application/x-www-form-urlencoded"))) {
                parse(new String(body, StandardCharsets.UTF_8), c.params);
            }
            status = route(c);
        } catch (RuntimeException | IOException | DataFormatException e) {
            status = send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
        requests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath() + " -> " + status);
    }

    private int route(Call c) throws IOException {
        String path = c.path;
        if (path.startsWith("/v1/") && maintenance != null) {
            c.ex.getResponseHeaders().set("X-Flipboard-Reason", maintenance);
            return send(c.ex, 418, "text/plain", maintenance.getBytes(StandardCharsets.UTF_8));
        }
        if (path.startsWith("/v1/static/")) return staticFile(c, path.substring("/v1/static/".length()));
        if (path.equals("/usage")) {
            String data = c.p("data");
            if (!"POST".equals(c.ex.getRequestMethod()) || data == null) return json(c, 400, FlapStore.fail(400, "expected a data= form"));
            store.addUsage(data);
            return json(c, 200, FlapStore.ok());
        }
        if (path.startsWith("/ads/")) return ads(c, path.substring("/ads/".length()));
        if (path.startsWith("/image/")) {
            // A picture of a seeded item: one solid colour that the item's id picks.
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 36, java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = image.createGraphics();
            g.setColor(new java.awt.Color(path.hashCode() & 0xffffff));
            g.fillRect(0, 0, 64, 36);
            g.dispose();
            java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(image, "png", png);
            return send(c.ex, 200, "image/png", png.toByteArray());
        }
        if (path.startsWith("/audio/")) {
            // The audio of a seeded audio item: half a second of a tone that the item's id picks, as a WAV.
            byte[] samples = new byte[8000];
            for (int i = 0; i < samples.length / 2; i++) {
                short v = (short) (8000 * Math.sin(2 * Math.PI * i * (300 + (path.hashCode() & 0xff)) / 8000));
                samples[2 * i] = (byte) v;
                samples[2 * i + 1] = (byte) (v >> 8);
            }
            javax.sound.sampled.AudioFormat format = new javax.sound.sampled.AudioFormat(8000, 16, 1, true, false);
            java.io.ByteArrayOutputStream wav = new java.io.ByteArrayOutputStream();
            javax.sound.sampled.AudioSystem.write(new javax.sound.sampled.AudioInputStream(new java.io.ByteArrayInputStream(samples), format, samples.length / 2),
                    javax.sound.sampled.AudioFileFormat.Type.WAVE, wav);
            return send(c.ex, 200, "audio/wav", wav.toByteArray());
        }
        if (path.startsWith("/article/")) {
            Map<String, Object> item;
            synchronized (store) {
                item = store.items.get(path.substring("/article/".length()));
            }
            String title = item == null ? "Help" : String.valueOf(item.get("title"));
            return send(c.ex, 200, "text/html; charset=utf-8",
                    ("<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
        }
        String[] seg = path.split("/");
        if (seg.length >= 4 && seg[1].equals("v1")) {
            // /v1/<area>/<call>/<uid>: the uid segment, else the userid parameter, else 0
            String uid = seg.length >= 5 ? seg[4] : c.p("userid") != null ? c.p("userid") : "0";
            Object answer = flap(c, seg[2] + "/" + seg[3], uid);
            if (answer instanceof Integer) return (Integer) answer;
            if (answer != null) return json(c, 200, answer);
        }
        return json(c, 404, FlapStore.fail(404, "no such call: " + path));
    }

    /** A Flap call: its answer, or the status already sent, or null for an unknown call. */
    private Object flap(Call c, String call, String uid) throws IOException {
        FlapStore.User u = store.user(uid);
        switch (call) {
            case "flipboard/login":
                return store.login(c.p("username"), c.p("password"));
            case "users/xauthLogin":
                return store.xauthLogin(uid, c.p("loginService"), c.p("username"), c.p("password"));
            case "flipboard/loginWithToken": {
                Map<String, Object> info = store.loginWithToken(uid, c.p("service"), c.p("access_token"));
                return info != null ? info : send(c.ex, 401, "text/plain", "invalid token".getBytes(StandardCharsets.UTF_8));
            }
            case "flipboard/userInfo":
            case "flipboard/updateAccountProfile":
                if (u == null || u.anonymous) return userError();
                return store.updateProfile(u, c.p("realName"), c.p("image"), c.p("description"), c.p("username"));
            case "flipboard/updateUserProfilePrivacy":
                if (u == null || u.anonymous) return userError();
                return store.setPrivateProfile(u, "true".equals(c.p("privateProfile")));
            case "flipboard/updateEmail":
                if (u == null || u.anonymous) return userError();
                return store.updateEmail(u, c.p("email"));
            case "flipboard/removeService":
                return u == null ? FlapStore.fail(401, "no such user") : store.removeService(u, c.p("service"));
            case "users/getApiToken":
                return store.apiToken(u, c.p("client_id"));
            case "users/convertToken":
                return store.convertToken(c.p("token"));
            case "flipboard/registerNotificationToken":
            case "flipboard/unregisterNotificationToken":
                if (u == null || u.anonymous || c.p("token") == null) return FlapStore.fail(401, "no such user");
                return store.pushToken(u, c.p("token"), call.equals("flipboard/registerNotificationToken"));
            case "social/shortenURL":
                return store.shortenUrl(c.p("url"));
            case "social/shortenSection":
                return store.shortenSection(u, c.p("sectionid"), c.p("event"));
            case "social/lengthenURL":
                return store.lengthenUrl(c.p("url"), u);
            case "users/updateFeed": {
                boolean refresh = "POST".equals(c.ex.getRequestMethod());
                List<String> sections = new ArrayList<>();
                for (String s : c.all("sections")) sections.addAll(Arrays.asList(s.split(",")));
                sections.removeIf(String::isEmpty);
                List<Map<String, Object>> feed = store.feed(uid, c.p("udid"), c.p("tuuid"), sections, c.i("limit", 30),
                        refresh ? null : c.p("pageKey"), new HashSet<>(c.all("item")), refresh);
                StringBuilder sb = new StringBuilder();
                for (Map<String, Object> item : feed) sb.append(Json.write(item)).append('\n');
                return send(c.ex, 200, "application/json; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
            }
            case "users/favorites":
                return store.favorites(uid);
            case "users/addFavorite":
                return store.addFavorite(uid, c.p("version"), c.p("sectionid"), c.p("title"), c.p("imageURL"));
            case "users/removeFavorites":
                return store.removeFavorites(uid, c.p("version"), c.all("sectionid"));
            case "users/moveFavorite":
                return store.moveFavorite(uid, c.p("version"), c.i("from", -1), c.i("to", -1));
            case "social/read":
            case "social/unread":
                return store.markRead(uid, c.p("sectionid"), c.all("oid"), call.equals("social/read"));
            case "social/commentary":
                return store.commentary(c.all("oid"), false);
            case "social/activity":
                return store.commentary(c.all("oid"), true);
            case "social/reply":
                if (u == null || u.anonymous) return userError();
                return store.comment(uid, c.p("oid"), c.p("text"), c.p("parentCommentId"));
            case "social/like":
            case "social/unlike":
                return u == null ? FlapStore.fail(401, "no such user") : store.like(uid, c.p("oid"), call.equals("social/like"));
            case "social/flagItem":
                return u == null ? FlapStore.fail(401, "no such user") : store.flag(uid, c.p("oid"), c.p("section"), c.p("url"), c.p("type"));
            case "social/block":
            case "social/unblock":
                return u == null ? FlapStore.fail(401, "no such user") : store.block(u, c.all("serviceUserid"), call.equals("social/block"));
            case "social/negativePreferences":
                return u == null ? FlapStore.fail(401, "no such user") : store.negativePreference(u, c.p("type"), c.p("value"), c.p("section"),
                        c.p("timestamp") == null ? 0 : Long.parseLong(c.p("timestamp")), "true".equals(c.p("undo")));
            case "social/getState":
                return u == null ? FlapStore.fail(401, "no such user") : store.getState(u);
            case "social/putState":
                return u == null ? FlapStore.fail(401, "no such user") : store.putState(u, c.p("revision"), c.p("data"));
            case "social/followers":
                return store.followers(c.p("serviceUserid") != null ? c.p("serviceUserid") : uid);
            case "social/follows":
                return store.following(c.p("serviceUserid") != null ? c.p("serviceUserid") : uid);
            case "social/sectionList":
                return store.sectionList(c.p("pageKey"));
            case "social/sectionSearch": {
                StringBuilder sb = new StringBuilder();
                for (Map<String, Object> found : store.search(c.p("q"))) sb.append(Json.write(found)).append('\n');
                return send(c.ex, 200, "application/json; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
            }
            case "flipboard/checkUsername":
                return store.checkUsername(c.p("username"));
            case "social/compose":
            case "social/shareWithComment":
                if (u == null || u.anonymous) return userError();
                return store.share(uid, c.all("target"), c.p("oid"), c.p(call.equals("social/compose") ? "message" : "text"), c.p("url"));
            case "curator/boards":
                return u == null ? FlapStore.fail(401, "no such user") : store.boards(u);
            case "curator/createBoard":
                return u == null || u.anonymous ? userError() : store.createBoard(u, c.p("title"), c.all("topicIds"));
            case "curator/magazines":
                return u == null ? FlapStore.fail(401, "no such user") : store.magazines(u);
            case "curator/magazineInfo":
                return store.magazineInfo(c.p("sectionid"));
            case "curator/contentGuide":
                return store.contentGuide(c.p("sectionid"));
            case "curator/acceptInviteToContribute":
                return u == null || u.anonymous ? userError() : store.acceptInvite(u, c.p("target"), c.p("inviteToken"));
            case "curator/removeContributor":
                return u == null ? FlapStore.fail(401, "no such user") : store.removeContributor(u, c.p("target"), c.p("contributorid"));
            case "curator/createMagazine":
                if (u == null || u.anonymous) return userError();
                return store.createMagazine(u, c.p("title"), c.p("description"), c.p("magazineVisibility"), c.p("magazineCategory"));
            case "curator/editMagazine":
                return u == null ? FlapStore.fail(401, "no such user") : store.editMagazine(u, c.p("target"), c.all("key"), c.all("value"));
            case "curator/destroyMagazine":
                return u == null ? FlapStore.fail(401, "no such user") : store.destroyMagazine(u, c.p("target"));
            case "curator/moveMagazine":
                return u == null ? FlapStore.fail(401, "no such user") : store.moveMagazine(u, c.p("magazine"), c.p("after"));
            default:
                return null;
        }
    }

    private static Map<String, Object> userError() {
        return FlapStore.map("success", false, "errorcode", 1102, "errormessage", "not logged in", "loginDetails", FlapStore.map("error", 0));
    }

    private int ads(Call c, String call) throws IOException {
        Map<String, Object> params = new LinkedHashMap<>();
        c.params.forEach((k, v) -> params.put(k, v.size() == 1 ? v.get(0) : v));
        switch (call) {
            case "query":
                return json(c, 200, store.adQuery(c.p("section_id"), c.i("number_of_groups", 0)));
            case "impression":
            case "click":
            case "metric":
                store.adEvent(call, params);
                return json(c, 200, FlapStore.ok());
            default:
                return json(c, 404, FlapStore.fail(404, "no such ad call: " + call));
        }
    }

    private int staticFile(Call c, String name) throws IOException {
        FlapStore.StaticFile f;
        synchronized (store) {
            f = store.files.get(URLDecoder.decode(name, StandardCharsets.UTF_8));
        }
        if (f == null) return send(c.ex, 404, "text/plain", ("no file " + name).getBytes(StandardCharsets.UTF_8));
        c.ex.getResponseHeaders().set("ETag", f.etag);
        c.ex.getResponseHeaders().set("Last-Modified", f.lastModifiedHeader());
        if (FlapStore.notModified(f, c.header("If-None-Match"), c.header("If-Modified-Since"))) {
            c.ex.sendResponseHeaders(304, -1);
            return 304;
        }
        return send(c.ex, 200, name.endsWith(".json") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8", f.body);
    }

    private static int json(Call c, int status, Object body) throws IOException {
        return send(c.ex, status, "application/json; charset=utf-8", Json.write(body).getBytes(StandardCharsets.UTF_8));
    }

    private static int send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
        return status;
    }

    private static void parse(String form, Map<String, List<String>> into) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            into.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
    }

    /** Zlib (as java.util.zip.Deflater writes, which the app uses), else raw deflate. */
    private static byte[] inflate(byte[] data) throws DataFormatException {
        for (boolean raw : new boolean[]{false, true}) {
            Inflater inflater = new Inflater(raw);
            try {
                inflater.setInput(data);
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                while (!inflater.finished()) {
                    int n = inflater.inflate(buf);
                    if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break;
                    out.write(buf, 0, n);
                }
                if (inflater.finished()) return out.toByteArray();
            } catch (DataFormatException e) {
                if (raw) throw e;
            } finally {
                inflater.end();
            }
        }
        throw new DataFormatException("truncated deflate body");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object o) {
        return (Map<String, Object>) o;
    }

    /** The data folder: -Dflapserver.data, else stubs/server/data found from the working directory up. */
    static File dataDir() {
        String prop = System.getProperty("flapserver.data");
        if (prop != null) return new File(prop);
        for (File d = new File(System.getProperty("user.dir")).getAbsoluteFile(); d != null; d = d.getParentFile()) {
            File data = new File(d, "stubs/server/data");
            if (new File(data, "seed.json").isFile()) return data;
        }
        return new File("stubs/server/data");
    }

    /** java -cp target/classes server.FlapServer [port]: serves until stopped (Ctrl-C). */
    public static void main(String[] args) throws InterruptedException {
        FlapServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stand-in Flap server at " + server.url() + " (data: " + dataDir().getAbsolutePath() + ")");
        System.out.println("Point the app's server_baseurl (and adserver_baseurl) at it; usage goes to " + server.usageUrl());
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Thread.currentThread().join();
    }
}
