// Stand-in server (part of the replacement for the app's Flap server, see FlapServer): what it
// stores — static config files, usage batches, users with their services, magazines, sections,
// favorites, state and read marks, the sections' items with their comments and likes, and ads —
// and the answers it computes from them, in the JSON shapes the app's flipboard.model classes read.
package server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("unchecked")
final class FlapStore {
    static final String COVER_STORIES = "auth/flipboard/coverstories";
    static final String NOTIFICATIONS = "auth/flipboard/curator%2Fnotifications";
    static final String LIKES = "auth/flipboard/curator%2Flikes";
    static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.RFC_1123_DATE_TIME;
    private static final Pattern STAND_IN_TOKEN = Pattern.compile("local-(\\w+)-token-(\\d+)");
    private static final Pattern PROFILE = Pattern.compile("(?:auth/)?flipboard/user%2F(\\d+)");

    static final class StaticFile {
        byte[] body;
        String etag;
        long lastModified; // whole seconds, in ms

        String lastModifiedHeader() {
            return HTTP_DATE.format(ZonedDateTime.ofInstant(Instant.ofEpochMilli(lastModified), ZoneOffset.UTC));
        }
    }

    static final class User {
        long uid;
        boolean anonymous;
        String username, password, realName, email, description, image, udid, tuuid, accessToken, refreshToken;
        List<Map<String, Object>> services = new ArrayList<>(); // other than flipboard; may hold a "token"
        List<Map<String, Object>> readLater = new ArrayList<>();
        List<String> magazines = new ArrayList<>();
        List<String> sections = new ArrayList<>();
        List<Map<String, Object>> favorites = new ArrayList<>();
        int favoritesVersion;
        int stateRevision;
        Object stateData = new LinkedHashMap<>();
        Map<String, Object> experiments = new LinkedHashMap<>();
        Map<String, Set<String>> read = new LinkedHashMap<>();
        List<String> pushTokens = new ArrayList<>();
        List<Map<String, Object>> negativePreferences = new ArrayList<>(); // type ("url", "topic"), value, section, timestamp
        Set<String> openedInvites = new LinkedHashSet<>(); // tokens of the invite links the user opened
        Set<String> blocked = new LinkedHashSet<>(); // uids of the users the user blocked
        boolean privateProfile;
    }

    final String base;
    final Map<String, StaticFile> files = new LinkedHashMap<>();
    final List<List<Object>> usage = new ArrayList<>();
    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> sections = new LinkedHashMap<>(); // remoteid -> section, "items" = ids
    final Map<String, Map<String, Object>> items = new LinkedHashMap<>();
    final Map<String, List<Map<String, Object>>> activity = new LinkedHashMap<>(); // item id -> comments and likes
    final List<Map<String, Object>> ads = new ArrayList<>();
    final List<Map<String, Object>> serviceAccounts = new ArrayList<>(); // accounts of xauth services: service, userid, username, password, name
    final List<Map<String, Object>> shares = new ArrayList<>(); // from, targets (uids), oid, message, dateCreated
    final List<Map<String, Object>> adEvents = new ArrayList<>();
    final List<Map<String, Object>> flags = new ArrayList<>(); // userid, oid, section, url, type (why)
    private long nextUid = 5000001;
    private long nextActivityId = 1;
    private final long seededAt = System.currentTimeMillis() / 1000;

    FlapStore(File dataDir, String base) throws IOException {
        this.base = base;
        File[] list = dataDir.listFiles();
        if (list == null) throw new IOException("no data folder at " + dataDir.getAbsolutePath());
        Arrays.sort(list);
        for (File f : list) {
            if (f.isFile() && !f.getName().equals("seed.json")) {
                setFile(f.getName(), new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8), f.lastModified());
            }
        }
        // {{server}} in the seed (the ads' and videos' URLs) becomes this server's URL.
        seed((Map<String, Object>) Json.parse(new String(Files.readAllBytes(new File(dataDir, "seed.json").toPath()), StandardCharsets.UTF_8).replace("{{server}}", base)));
    }

    // ---- static files and usage --------------------------------------------------------------

    /** Stores a file's content ({{server}} becomes this server's URL) with a new ETag and a later Last-Modified. */
    synchronized void setFile(String name, String content, long modified) {
        StaticFile old = files.get(name);
        StaticFile f = new StaticFile();
        f.body = content.replace("{{server}}", base).getBytes(StandardCharsets.UTF_8);
        f.lastModified = Math.max(modified / 1000 * 1000, old == null ? 0 : old.lastModified + 1000);
        f.etag = "\"" + sha1(f.body).substring(0, 16) + "\"";
        files.put(name, f);
    }

    /** True when the client's copy (named by If-None-Match, else If-Modified-Since) is current. */
    static boolean notModified(StaticFile f, String ifNoneMatch, String ifModifiedSince) {
        if (ifNoneMatch != null) {
            for (String tag : ifNoneMatch.split(",")) {
                if (tag.trim().equals(f.etag) || tag.trim().equals("*")) return true;
            }
            return false;
        }
        if (ifModifiedSince != null) {
            try {
                return ZonedDateTime.parse(ifModifiedSince.trim(), HTTP_DATE).toInstant().toEpochMilli() >= f.lastModified;
            } catch (RuntimeException e) {
                return false;
            }
        }
        return false;
    }

    synchronized void addUsage(String json) {
        Object batch = Json.parse(json);
        usage.add(batch instanceof List ? (List<Object>) batch : new ArrayList<>(Collections.singletonList(batch)));
    }

    // ---- seed -------------------------------------------------------------------------------

    private void seed(Map<String, Object> seed) {
        for (Map<String, Object> s : (List<Map<String, Object>>) seed.get("sections")) {
            Map<String, Object> section = new LinkedHashMap<>(s);
            List<String> ids = new ArrayList<>();
            for (Object o : (List<Object>) s.get("items")) {
                if (o instanceof String) {
                    ids.add((String) o); // an item of another section, flipped in
                    continue;
                }
                Map<String, Object> item = new LinkedHashMap<>((Map<String, Object>) o);
                String id = (String) item.get("id");
                for (Object c : list(item.remove("comments"))) {
                    Map<String, Object> cm = (Map<String, Object>) c;
                    addActivity(id, "comment", (String) cm.get("userid"), (String) cm.get("text"));
                }
                for (Object liker : list(item.remove("likes"))) addActivity(id, "like", (String) liker, null);
                item.putIfAbsent("type", "post");
                item.putIfAbsent("service", "flipboard");
                item.putIfAbsent("socialId", id); // the id its comments and likes go under
                item.putIfAbsent("canReply", true);
                item.putIfAbsent("canShareLink", true);
                item.putIfAbsent("sourceURL", base + "/article/" + id);
                if (item.get("image") instanceof Map) {
                    // A seeded picture gives only its size; the server draws it (FlapServer /image/).
                    Map<String, Object> image = new LinkedHashMap<>((Map<String, Object>) item.get("image"));
                    image.putIfAbsent("largeURL", base + "/image/" + id + ".png");
                    item.put("image", image);
                    item.putIfAbsent("imageUrl", image.get("largeURL"));
                }
                item.putIfAbsent("dateCreated", seededAt - 3600L * ids.size());
                items.put(id, item);
                ids.add(id);
            }
            section.put("items", ids);
            section.putIfAbsent("service", "flipboard");
            sections.put((String) s.get("remoteid"), section);
        }
        for (Map<String, Object> u : (List<Map<String, Object>>) seed.get("users")) {
            User user = new User();
            user.uid = ((Number) u.get("uid")).longValue();
            user.username = (String) u.get("username");
            user.password = (String) u.get("password");
            user.realName = (String) u.get("realName");
            user.email = (String) u.get("email");
            user.udid = (String) u.get("udid");
            user.tuuid = (String) u.get("tuuid");
            user.accessToken = (String) u.get("accessToken");
            user.refreshToken = (String) u.get("refreshToken");
            for (Object o : list(u.get("services"))) user.services.add(new LinkedHashMap<>((Map<String, Object>) o));
            for (Object o : list(u.get("readLaterServices"))) user.readLater.add(new LinkedHashMap<>((Map<String, Object>) o));
            for (Object o : list(u.get("magazines"))) user.magazines.add((String) o);
            for (Object o : list(u.get("sections"))) user.sections.add((String) o);
            for (Object o : list(u.get("favorites"))) user.favorites.add(tocSection((String) o, null, null));
            user.favoritesVersion = intOf(u.get("favoritesVersion"), 0);
            Map<String, Object> state = (Map<String, Object>) u.get("state");
            if (state != null) {
                user.stateRevision = intOf(state.get("revision"), 0);
                user.stateData = state.get("data");
            }
            if (u.get("experiments") != null) user.experiments = (Map<String, Object>) u.get("experiments");
            users.put(user.uid, user);
        }
        ads.addAll((List<Map<String, Object>>) (List<?>) list(seed.get("ads")));
        for (Object o : list(seed.get("serviceAccounts"))) serviceAccounts.add((Map<String, Object>) o);
    }

    // ---- users, login and tokens -------------------------------------------------------------

    synchronized User user(String uid) {
        try {
            return users.get(Long.parseLong(uid));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The answer of login, loginWithToken, userInfo and updateAccountProfile (flipboard.model.UserInfo). */
    synchronized Map<String, Object> userInfo(User u) {
        Map<String, Object> m = ok();
        m.put("userid", u.uid);
        m.put("myServices", services(u));
        m.put("myReadLaterServices", u.readLater);
        List<Object> mags = new ArrayList<>();
        for (String id : u.magazines) mags.add(magazine(id));
        m.put("magazines", mags);
        m.put("stateRevisions", map("user", String.valueOf(u.stateRevision)));
        m.put("experiments", u.experiments);
        m.put("privateProfile", u.privateProfile);
        return m;
    }

    /** Makes the user's profile private or public, and answers the user info. */
    synchronized Map<String, Object> setPrivateProfile(User u, boolean privateProfile) {
        u.privateProfile = privateProfile;
        return userInfo(u);
    }

    private List<Object> services(User u) {
        List<Object> list = new ArrayList<>();
        if (!u.anonymous) {
            list.add(map("service", "flipboard", "userid", String.valueOf(u.uid), "screenname", u.username, "name", u.realName,
                    "email", u.email, "description", u.description, "profileImageUrl", u.image, "serviceDisplayName", "News Reader"));
        }
        for (Map<String, Object> s : u.services) {
            Map<String, Object> copy = new LinkedHashMap<>(s);
            copy.remove("token");
            list.add(copy);
        }
        return list;
    }

    synchronized Map<String, Object> login(String username, String password) {
        for (User u : users.values()) {
            if (!u.anonymous && username != null && username.equalsIgnoreCase(u.username)) {
                if (u.password != null && u.password.equals(password)) return userInfo(u);
                return loginFailure(1102, 3111, "The password you entered for " + u.username + " is incorrect.");
            }
        }
        return loginFailure(1107, 3110, "No account named " + username + ".");
    }

    /**
     * The sign-in of an xauth service (xauthLogin): the username and password must match an account
     * the server stores for that service, which is then linked to the user (a new user for one
     * without an account), among the read-later services when services.json lists it there.
     */
    synchronized Map<String, Object> xauthLogin(String uid, String service, String username, String password) {
        for (Map<String, Object> a : serviceAccounts) {
            if (a.get("service").equals(service) && ((String) a.get("username")).equalsIgnoreCase(username)) {
                if (!a.get("password").equals(password)) return loginFailure(1102, 3111, "The password you entered for " + username + " is incorrect.");
                User u = user(uid);
                if (u == null || u.anonymous) {
                    u = newUser(false);
                    u.username = service + a.get("userid");
                    u.realName = (String) a.get("name");
                }
                Map<String, Object> services = (Map<String, Object>) Json.parse(new String(files.get("services.json").body, StandardCharsets.UTF_8));
                boolean readLater = list(services.get("readLaterServices")).stream().anyMatch(s -> service.equals(((Map<String, Object>) s).get("id")));
                List<Map<String, Object>> to = readLater ? u.readLater : u.services;
                to.removeIf(s -> service.equals(s.get("service")));
                to.add(map("service", service, "userid", a.get("userid"), "name", a.get("name"), "screenname", username));
                return userInfo(u);
            }
        }
        return loginFailure(1107, 3110, "No " + service + " account named " + username + ".");
    }

    private static Map<String, Object> loginFailure(int code, int detail, String message) {
        return map("success", false, "errorcode", code, "errormessage", message, "loginDetails", map("error", detail));
    }

    /**
     * A service token names an account: a stored token, or a stand-in token
     * "local-&lt;service&gt;-token-&lt;service user id&gt;". An unknown stand-in account is linked to the
     * current (registered) user, or else becomes a new user. Null for a token it can't accept.
     */
    synchronized Map<String, Object> loginWithToken(String uid, String service, String token) {
        if (service == null || token == null) return null;
        for (User u : users.values()) {
            for (Map<String, Object> s : u.services) {
                if (service.equals(s.get("service")) && token.equals(s.get("token"))) return userInfo(u);
            }
        }
        Matcher m = STAND_IN_TOKEN.matcher(token);
        if (!m.matches() || !m.group(1).equals(service)) return null;
        for (User u : users.values()) {
            for (Map<String, Object> s : u.services) {
                if (service.equals(s.get("service")) && m.group(2).equals(s.get("userid"))) {
                    s.put("token", token);
                    return userInfo(u);
                }
            }
        }
        User u = user(uid);
        if (u == null || u.anonymous) {
            u = newUser(false);
            u.username = service + m.group(2);
            u.realName = service + " user " + m.group(2);
        }
        u.services.add(map("service", service, "userid", m.group(2), "name", u.realName, "token", token));
        return userInfo(u);
    }

    /** Writes the given profile fields (null = keep) and answers the user info. */
    synchronized Map<String, Object> updateProfile(User u, String realName, String image, String description, String username) {
        if (username != null && !username.equalsIgnoreCase(u.username)) {
            for (User other : users.values()) {
                if (username.equalsIgnoreCase(other.username)) return loginFailure(1105, 0, "The username " + username + " is taken.");
            }
            u.username = username;
        }
        if (realName != null) u.realName = realName;
        if (image != null) u.image = image;
        if (description != null) u.description = description;
        return userInfo(u);
    }

    /** Stores a new email address for the account; one without an "@" is refused with a message. */
    synchronized Map<String, Object> updateEmail(User u, String email) {
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+")) {
            Map<String, Object> m = fail(400, "invalid email");
            m.put("displaymessage", "That doesn't look like an email address.");
            return m;
        }
        u.email = email;
        return ok();
    }

    synchronized Map<String, Object> removeService(User u, String service) {
        boolean removed = u.services.removeIf(s -> Objects.equals(service, s.get("service")))
                | u.readLater.removeIf(s -> Objects.equals(service, s.get("service")));
        return removed ? ok() : fail(404, "no " + service + " account");
    }

    /** The user's API tokens, for a client that apiClients.json lists. */
    synchronized Map<String, Object> apiToken(User u, String clientId) {
        if (u == null) return fail(401, "no such user");
        if (!knownClient(clientId)) return fail(403, "unknown client " + clientId);
        if (u.accessToken == null) u.accessToken = "at-" + u.uid + "-" + nextActivityId++;
        if (u.refreshToken == null) u.refreshToken = "rt-" + u.uid + "-" + nextActivityId++;
        return tokens(u);
    }

    /**
     * Trades a user's refresh token for a new access token; an access token (as a partner app
     * holds one) names its user. Either way the answer names the user and their device ids too.
     */
    synchronized Map<String, Object> convertToken(String token) {
        for (User u : users.values()) {
            if (token != null && (token.equals(u.refreshToken) || token.equals(u.accessToken))) {
                if (token.equals(u.refreshToken)) u.accessToken = "at-" + u.uid + "-" + nextActivityId++;
                Map<String, Object> m = tokens(u);
                m.put("userid", String.valueOf(u.uid));
                m.put("udid", u.udid);
                m.put("tuuid", u.tuuid);
                return m;
            }
        }
        return fail(401, "invalid token");
    }

    /** Stores (or removes) a device's push registration id for the user. */
    synchronized Map<String, Object> pushToken(User u, String token, boolean register) {
        u.pushTokens.remove(token);
        if (register) u.pushTokens.add(token);
        return ok();
    }

    private final List<String> shortened = new ArrayList<>();

    /** The host of the short links to sections, which the app lengthens through the server. */
    static final String SHORT_LINK = "https://short-link.example/";

    /** A short link for the url: the same url always gets the same one. */
    synchronized Map<String, Object> shortenUrl(String url) {
        if (url == null) return fail(400, "no url");
        Map<String, Object> m = ok();
        m.put("result", base + "/s/" + Integer.toString(shortIndex(url) + 1, 36));
        return m;
    }

    private int shortIndex(String url) {
        int i = shortened.indexOf(url);
        if (i < 0) {
            shortened.add(url);
            i = shortened.size() - 1;
        }
        return i;
    }

    /** The url a short link stands for; the user who opens an invite's link has the invite offered in the magazine's feed. */
    synchronized Map<String, Object> lengthenUrl(String shortUrl, User u) {
        if (u != null) invites.forEach((token, invite) -> { if (invite.get("link") != null && invite.get("link").equals(shortUrl)) u.openedInvites.add(token); });
        String prefix = shortUrl != null && shortUrl.startsWith(SHORT_LINK) ? SHORT_LINK : base + "/s/";
        try {
            if (shortUrl != null && shortUrl.startsWith(prefix)) {
                Map<String, Object> m = ok();
                m.put("result", shortened.get(Integer.parseInt(shortUrl.substring(prefix.length()), 36) - 1));
                return m;
            }
        } catch (RuntimeException e) {
            // not one of this server's links
        }
        return fail(404, "unknown link " + shortUrl);
    }

    private Map<String, Object> tokens(User u) {
        Map<String, Object> m = ok();
        m.put("access_token", u.accessToken);
        m.put("refresh_token", u.refreshToken);
        m.put("token_type", "bearer");
        return m;
    }

    private boolean knownClient(String clientId) {
        StaticFile f = files.get("apiClients.json");
        if (f == null || clientId == null) return false;
        Map<String, Object> clients = (Map<String, Object>) Json.parse(new String(f.body, StandardCharsets.UTF_8));
        for (Object c : list(clients.get("clients"))) {
            if (clientId.equals(((Map<String, Object>) c).get("client_id"))) return true;
        }
        return false;
    }

    private User newUser(boolean anonymous) {
        User u = new User();
        u.uid = nextUid++;
        u.anonymous = anonymous;
        users.put(u.uid, u);
        return u;
    }

    /** The device's anonymous user, created on its first feed request. */
    private User anonymousFor(String udid, String tuuid) {
        for (User u : users.values()) {
            if (u.anonymous && Objects.equals(u.udid, udid)) return u;
        }
        User u = newUser(true);
        u.udid = udid;
        u.tuuid = tuuid;
        return u;
    }

    // ---- magazines, sections and the feed stream ---------------------------------------------

    private Map<String, Object> magazine(String remoteid) {
        Map<String, Object> s = section(remoteid);
        User author = s == null ? null : user((String) s.get("userid"));
        return map("remoteid", remoteid, "title", s == null ? null : s.get("title"), "service", "flipboard",
                "magazineTarget", s == null ? null : s.get("magazineTarget"),
                "magazineVisibility", s == null ? "public" : s.get("magazineVisibility"),
                "description", s == null ? null : s.get("description"), "feedType", "magazine",
                "magazineCategory", s == null ? null : s.get("magazineCategory"),
                "author", author == null ? null : map("userid", String.valueOf(author.uid), "authorDisplayName", author.realName));
    }

    /** The user's magazine (its section) with this target, or null. */
    private Map<String, Object> ownMagazine(User u, String target) {
        for (String id : u.magazines) {
            Map<String, Object> s = section(id);
            if (s != null && target != null && target.equals(s.get("magazineTarget"))) return s;
        }
        return null;
    }

    /** A new magazine of the user's, at the end of their list; the answer's "result" is the magazine. */
    /** A board of the user's made from topics: a section holding the topics' items; the answer's "data" is its toc entry. */
    synchronized Map<String, Object> createBoard(User u, String title, List<String> topicIds) {
        List<String> boardItems = new ArrayList<>();
        for (String topic : topicIds) {
            Map<String, Object> t = section(topic);
            if (t == null) return fail(404, "no such topic: " + topic);
            for (String item : (List<String>) t.getOrDefault("items", List.of())) if (!boardItems.contains(item)) boardItems.add(item);
        }
        int n = 1;
        while (sections.containsKey("auth/flipboard/board%2F" + n)) n++;
        String remoteid = "auth/flipboard/board%2F" + n;
        sections.put(remoteid, map("remoteid", remoteid, "title", title, "feedType", "board", "service", "flipboard",
                "userid", String.valueOf(u.uid), "boardId", String.valueOf(n), "rootTopic", topicIds.isEmpty() ? null : topicIds.get(0),
                "items", boardItems));
        Map<String, Object> m = ok();
        m.put("data", board(remoteid));
        return m;
    }

    /** The user's boards, as toc entries with their board id and root topic. */
    synchronized Map<String, Object> boards(User u) {
        List<Object> found = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : sections.entrySet()) {
            if ("board".equals(e.getValue().get("feedType")) && String.valueOf(u.uid).equals(e.getValue().get("userid"))) found.add(board(e.getKey()));
        }
        Map<String, Object> m = ok();
        m.put("results", found);
        return m;
    }

    private Map<String, Object> board(String remoteid) {
        Map<String, Object> s = section(remoteid);
        Object root = s.get("rootTopic");
        return map("remoteid", remoteid, "title", s.get("title"), "feedType", "board", "service", "flipboard", "boardId", s.get("boardId"),
                "rootTopic", root == null ? null : tocSection((String) root, null, null));
    }

    synchronized Map<String, Object> createMagazine(User u, String title, String description, String visibility, String category) {
        int n = 5001;
        while (sections.containsKey("auth/flipboard/magazine%2F" + n)) n++;
        String remoteid = "auth/flipboard/magazine%2F" + n;
        sections.put(remoteid, map("remoteid", remoteid, "title", title, "description", description, "feedType", "magazine",
                "service", "flipboard", "userid", String.valueOf(u.uid), "magazineTarget", String.valueOf(n),
                "magazineVisibility", visibility == null ? "public" : visibility, "magazineCategory", category, "items", new ArrayList<>()));
        u.magazines.add(remoteid);
        Map<String, Object> m = ok();
        m.put("result", magazine(remoteid));
        return m;
    }

    /** Sets each key to the value at the same place (title, description, magazineVisibility, ...). */
    synchronized Map<String, Object> editMagazine(User u, String target, List<String> keys, List<String> values) {
        Map<String, Object> s = ownMagazine(u, target);
        if (s == null) return fail(404, "no such magazine");
        for (int i = 0; i < keys.size() && i < values.size(); i++) s.put(keys.get(i), values.get(i));
        return ok();
    }

    synchronized Map<String, Object> destroyMagazine(User u, String target) {
        Map<String, Object> s = ownMagazine(u, target);
        if (s == null) return fail(404, "no such magazine");
        u.magazines.remove((String) s.get("remoteid"));
        sections.remove((String) s.get("remoteid"));
        return ok();
    }

    /** Moves the magazine with this target after the one with target after, or to the top when after is null. */
    synchronized Map<String, Object> moveMagazine(User u, String target, String after) {
        Map<String, Object> s = ownMagazine(u, target);
        Map<String, Object> a = after == null ? null : ownMagazine(u, after);
        if (s == null || (after != null && a == null)) return fail(404, "no such magazine");
        u.magazines.remove((String) s.get("remoteid"));
        u.magazines.add(a == null ? 0 : u.magazines.indexOf((String) a.get("remoteid")) + 1, (String) s.get("remoteid"));
        return ok();
    }

    synchronized Map<String, Object> magazines(User u) {
        List<Object> mags = new ArrayList<>();
        for (String id : u.magazines) mags.add(magazine(id));
        Map<String, Object> m = ok();
        m.put("magazines", mags);
        return m;
    }

    /** A magazine section's details; the answer's "result" is the magazine. */
    synchronized Map<String, Object> magazineInfo(String remoteid) {
        Map<String, Object> s = section(remoteid);
        if (s == null || !"magazine".equals(s.get("feedType"))) return fail(404, "no such magazine");
        Map<String, Object> m = ok();
        m.put("result", magazine((String) s.get("remoteid")));
        return m;
    }

    /** The magazine with this target, whoever owns it, or null. */
    private Map<String, Object> magazineByTarget(String target) {
        for (Map<String, Object> s : sections.values()) {
            if (target != null && "magazine".equals(s.get("feedType")) && target.equals(s.get("magazineTarget"))) return s;
        }
        return null;
    }

    /** The user takes up an invite: they become a contributor of the magazine, which joins their magazines. */
    synchronized Map<String, Object> acceptInvite(User u, String target, String inviteToken) {
        Map<String, Object> s = magazineByTarget(target);
        if (s == null) return fail(404, "no such magazine");
        if (inviteToken == null || inviteToken.isEmpty()) return fail(400, "inviteToken is required");
        Map<String, Object> invite = invites.get(inviteToken);
        if (invite == null || !s.get("remoteid").equals(invite.get("section"))) return fail(403, "no such invite");
        List<Object> contributors = new ArrayList<>(list(s.get("contributors")));
        if (!contributors.contains(String.valueOf(u.uid))) contributors.add(String.valueOf(u.uid));
        s.put("contributors", contributors);
        if (!u.magazines.contains((String) s.get("remoteid"))) u.magazines.add((String) s.get("remoteid"));
        return ok();
    }

    /** The magazine's contributors (other than its owner) as the feed's section meta lists them. */
    private List<Object> contributorList(Map<String, Object> s) {
        List<Object> out = new ArrayList<>();
        for (Object id : list(s.get("contributors"))) {
            User c = user(String.valueOf(id));
            if (c != null) out.add(map("type", "contributor", "userid", String.valueOf(c.uid), "authorDisplayName", c.realName, "authorUsername", c.username, "service", "flipboard",
                    "sectionLinks", List.of(map("remoteid", "flipboard/user%2F" + c.uid, "title", c.realName, "feedType", "profile", "service", "flipboard"))));
        }
        return out;
    }

    final Map<String, Map<String, Object>> invites = new LinkedHashMap<>(); // invite token -> section (remoteid), from (uid)

    /**
     * A short link that opens the section in the app (flipboard://showsection/...). With the event
     * "inviteToContribute" the magazine's owner makes an invite, which the link carries.
     */
    synchronized Map<String, Object> shortenSection(User u, String sectionId, String event) {
        Map<String, Object> s = section(sectionId);
        if (s == null) return fail(404, "no such section");
        String target = (String) s.get("remoteid");
        if ("inviteToContribute".equals(event)) {
            if (u == null || !String.valueOf(u.uid).equals(s.get("userid"))) return fail(403, "only the owner invites");
            String token = "invite-" + (invites.size() + 1);
            invites.put(token, map("section", s.get("remoteid"), "from", String.valueOf(u.uid)));
            target += "?inviteToken=" + token;
        }
        Map<String, Object> m = ok();
        m.put("result", SHORT_LINK + Integer.toString(shortIndex("flipboard://showsection/" + java.net.URLEncoder.encode(target, StandardCharsets.UTF_8)) + 1, 36));
        if (target.contains("?inviteToken=")) invites.get(target.substring(target.indexOf("?inviteToken=") + 13)).put("link", m.get("result"));
        return m;
    }

    /** Takes a contributor off a magazine: its owner may remove anyone, a contributor only themselves. */
    synchronized Map<String, Object> removeContributor(User u, String target, String contributorId) {
        Map<String, Object> s = magazineByTarget(target);
        if (s == null) return fail(404, "no such magazine");
        String uid = String.valueOf(u.uid);
        if (!uid.equals(s.get("userid")) && !uid.equals(contributorId)) return fail(403, "not allowed");
        List<Object> contributors = new ArrayList<>(list(s.get("contributors")));
        contributors.remove(contributorId);
        s.put("contributors", contributors);
        User contributor = user(contributorId);
        if (contributor != null) contributor.magazines.remove((String) s.get("remoteid"));
        return ok();
    }

    /** A magazine's content guide: the author's other magazines, as section list rows. */
    synchronized Map<String, Object> contentGuide(String remoteid) {
        Map<String, Object> s = section(remoteid);
        User author = s == null ? null : user((String) s.get("userid"));
        List<Object> rows = new ArrayList<>();
        for (String id : author == null ? new ArrayList<String>() : author.magazines) {
            Map<String, Object> mag = section(id);
            if (mag != null && mag != s) {
                rows.add(map("type", "feed", "remoteid", mag.get("remoteid"), "title", mag.get("title"),
                        "description", mag.get("description"), "service", mag.get("service")));
            }
        }
        return map("items", rows);
    }

    /** A stored section by remote id, with or without its "auth/" prefix. */
    private Map<String, Object> section(String id) {
        if (id == null) return null;
        Map<String, Object> s = sections.get(id);
        if (s == null) s = sections.get(id.startsWith("auth/") ? id.substring(5) : "auth/" + id);
        return s;
    }

    /**
     * A section as the feed serves it (its "items" are item ids): cover stories take turns from the
     * user's topics (all topics for a new user); a profile holds what its user flipped into their
     * magazines; the user's likes, the items the user liked (each served as an activity that refers to it); others are stored.
     */
    private Map<String, Object> feedSection(String id, User u) {
        if (id.equals(COVER_STORIES)) {
            List<List<String>> sources = new ArrayList<>();
            for (String sid : u != null && !u.sections.isEmpty() ? u.sections : sections.keySet()) {
                Map<String, Object> s = section(sid);
                if (s != null && "topic".equals(s.get("feedType"))) sources.add((List<String>) s.get("items"));
            }
            LinkedHashSet<String> out = new LinkedHashSet<>();
            int longest = sources.stream().mapToInt(List::size).max().orElse(0);
            for (int i = 0; i < longest; i++) {
                for (List<String> l : sources) if (l.size() > i) out.add(l.get(i));
            }
            return map("title", "Cover Stories", "service", "flipboard", "items", new ArrayList<>(out));
        }
        if (id.equals(NOTIFICATIONS) && u != null && !u.anonymous) return notifications(u);
        if (id.equals(LIKES) && u != null) {
            List<String> liked = new ArrayList<>();
            activity.forEach((itemId, list) -> {
                if (list.stream().anyMatch(a -> "like".equals(a.get("type")) && String.valueOf(u.uid).equals(a.get("userid")))) liked.add(itemId);
            });
            return map("title", "Likes", "service", "flipboard", "items", liked);
        }
        Matcher m = PROFILE.matcher(id);
        User owner = m.matches() ? user(m.group(1)) : null;
        if (owner != null && !owner.anonymous) {
            LinkedHashSet<String> out = new LinkedHashSet<>();
            for (String mag : owner.magazines) {
                Map<String, Object> s = section(mag);
                if (s != null) out.addAll((List<String>) s.get("items"));
            }
            return map("title", owner.realName, "feedType", "profile", "service", "flipboard", "userid", String.valueOf(owner.uid),
                    "items", new ArrayList<>(out));
        }
        return section(id);
    }

    /**
     * The user's notifications, newest first, computed from what is stored: the users who follow
     * the user's profile (their user state lists it), comments by others on the items of the
     * user's magazines, and what others shared with the user. Each becomes an item of the feed.
     */
    private Map<String, Object> notifications(User u) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (User v : users.values()) {
            if (v == u || v.anonymous) continue;
            for (String followed : follows(v)) {
                Matcher m = PROFILE.matcher(followed);
                if (m.matches() && m.group(1).equals(String.valueOf(u.uid))) {
                    found.add(notification("n-follow-" + v.uid + "-" + u.uid, "follow", v, v.realName + " followed you", null, seededAt));
                }
            }
        }
        for (String mag : u.magazines) {
            Map<String, Object> s = section(mag);
            if (s == null) continue;
            for (String itemId : (List<String>) s.get("items")) {
                for (Map<String, Object> a : activity.getOrDefault(itemId, List.of())) {
                    User author = user((String) a.get("userid"));
                    if ("comment".equals(a.get("type")) && author != null && author != u) {
                        found.add(notification("n-" + a.get("id"), "comment", author, author.realName + " commented: " + a.get("text"),
                                itemId, ((Number) a.get("dateCreated")).longValue()));
                    }
                }
            }
        }
        for (Map<String, Object> share : shares) {
            User from = user((String) share.get("from"));
            if (from != null && ((List<String>) share.get("targets")).contains(String.valueOf(u.uid))) {
                String text = from.realName + " shared with you" + (share.get("message") != null ? ": " + share.get("message") : "");
                found.add(notification("n-" + share.get("id"), "sharedwith", from, text, (String) share.get("oid"),
                        ((Number) share.get("dateCreated")).longValue()));
            }
        }
        found.sort((a, b) -> Long.compare(((Number) b.get("dateCreated")).longValue(), ((Number) a.get("dateCreated")).longValue()));
        List<String> ids = new ArrayList<>();
        for (Map<String, Object> n : found) {
            items.put((String) n.get("id"), n);
            ids.add((String) n.get("id"));
        }
        return map("title", "Notifications", "service", "flipboard", "items", ids);
    }

    /** The users who follow the user's profile (their user state lists it), each as a link to their profile. */
    synchronized Map<String, Object> followers(String uid) {
        User u = user(uid);
        if (u == null) return fail(401, "no such user");
        List<Map<String, Object>> found = new ArrayList<>();
        for (User v : users.values()) {
            if (v == u || v.anonymous) continue;
            for (String followed : follows(v)) {
                Matcher m = PROFILE.matcher(followed);
                if (m.matches() && m.group(1).equals(String.valueOf(u.uid))) {
                    found.add(map("remoteid", "flipboard/user%2F" + v.uid, "title", v.realName, "feedType", "profile", "service", "flipboard"));
                    break;
                }
            }
        }
        return map("success", true, "data", found, "items", found);
    }

    /** The users whose profiles the user follows (its user state lists them), each as a link to their profile. */
    synchronized Map<String, Object> following(String uid) {
        User u = user(uid);
        if (u == null) return fail(401, "no such user");
        List<Map<String, Object>> found = new ArrayList<>();
        for (String followed : follows(u)) {
            Matcher m = PROFILE.matcher(followed);
            User v = m.matches() ? user(m.group(1)) : null;
            if (v != null && !v.anonymous) {
                found.add(map("remoteid", "flipboard/user%2F" + v.uid, "title", v.realName, "feedType", "profile", "service", "flipboard"));
            }
        }
        return map("success", true, "items", found);
    }

    /** The sections a user follows: those its user state lists, else those it was seeded with. */
    private List<String> follows(User v) {
        List<String> ids = new ArrayList<>(v.sections);
        if (v.stateData instanceof Map && ((Map<String, Object>) v.stateData).get("tocSections") instanceof List) {
            ids.clear();
            for (Object t : (List<Object>) ((Map<String, Object>) v.stateData).get("tocSections")) {
                if (t instanceof Map && ((Map<String, Object>) t).get("remoteid") != null) ids.add((String) ((Map<String, Object>) t).get("remoteid"));
            }
        }
        return ids;
    }

    private Map<String, Object> notification(String id, String type, User from, String text, String itemId, long date) {
        String profile = "flipboard/user%2F" + from.uid;
        Map<String, Object> n = map("id", id, "type", "status", "service", "flipboard", "notificationType", type, "text", text,
                "authorDisplayName", from.realName, "authorUsername", from.username, "userid", String.valueOf(from.uid),
                "dateCreated", date, "itemSections", List.of(map("remoteid", profile, "title", from.realName, "feedType", "profile",
                        "service", "flipboard", "type", "profile")));
        if (itemId != null && items.containsKey(itemId)) n.put("referredByItems", List.of(new LinkedHashMap<>(items.get(itemId))));
        return n;
    }

    /** Whether no account has the username (letters compared without case). */
    synchronized Map<String, Object> checkUsername(String username) {
        boolean available = username != null && !username.isEmpty();
        for (User u : users.values()) {
            if (!u.anonymous && username != null && username.equalsIgnoreCase(u.username)) available = false;
        }
        Map<String, Object> m = ok();
        m.put("username", username);
        m.put("available", available);
        return m;
    }

    /**
     * Something a user shared (compose, shareWithComment) with other users: their uids are the targets. A target that is
     * the target of one of the user's magazines flips the link (url) into it: the item with that sourceURL, or a new one,
     * goes first in the magazine's items.
     */
    synchronized Map<String, Object> share(String from, List<String> targets, String oid, String message, String url) {
        User u = user(from);
        for (String target : targets) {
            Map<String, Object> magazine = u == null ? null : ownMagazine(u, target);
            if (magazine == null || url == null) continue;
            String id = items.values().stream().filter(i -> url.equals(i.get("sourceURL"))).map(i -> (String) i.get("id")).findFirst().orElse(null);
            if (id == null) {
                id = "flip-" + nextActivityId++;
                items.put(id, map("id", id, "type", "post", "service", "flipboard", "socialId", id, "canReply", true, "canShareLink", true, "title", url, "sourceURL", url,
                        "dateCreated", System.currentTimeMillis() / 1000));
            }
            List<String> ids = (List<String>) magazine.get("items");
            ids.remove(id);
            ids.add(0, id);
        }
        shares.add(map("id", "s" + nextActivityId++, "from", from, "targets", new ArrayList<>(targets), "oid", oid, "message", message,
                "url", url, "dateCreated", System.currentTimeMillis() / 1000));
        return ok();
    }

    private Map<String, Object> item(String id, String sectionId) {
        Map<String, Object> m = new LinkedHashMap<>(items.get(id));
        m.put("sectionID", sectionId);
        return m;
    }

    /** The hash the app sends for an item it holds: FeedItem.getHashCode read as unsigned 32 bits. */
    static String hashKey(Map<String, Object> item) {
        int h = Objects.hash(item.get("id"), item.get("type"), item.get("title"), item.get("sourceURL"), item.get("imageUrl"));
        return item.get("id") + Long.toString(h & 0xFFFFFFFFL);
    }

    /**
     * The feed stream of updateFeed: a userMetadata item (refresh), then for each section its meta
     * item (refresh), a page of items (items the app already holds, named in have, abbreviated to
     * their id; the page's last item carries nextPageKey when more follow), its sidebar (topics,
     * refresh), and the end-of-section item. An unknown user id gets only a resetUser item.
     */
    synchronized List<Map<String, Object>> feed(String uid, String udid, String tuuid, List<String> sectionIds, int limit,
                                                String pageKey, Set<String> have, boolean refresh) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (sectionIds.isEmpty()) return out;
        User u = user(uid);
        if (u == null && !"0".equals(uid) && uid != null) {
            out.add(map("type", "meta", "action", "resetUser", "sectionID", sectionIds.get(0)));
            return out;
        }
        if (refresh) {
            if (u == null) u = anonymousFor(udid, tuuid);
            Map<String, Object> info = userInfo(u);
            if (u.anonymous) info = map("userid", u.uid, "myServices", List.of(), "myReadLaterServices", List.of(), "experiments", u.experiments);
            out.add(map("type", "userMetadata", "sectionID", sectionIds.get(0), "user", info));
        }
        if (limit <= 0) limit = 30;
        for (String id : sectionIds) {
            // "<section>?inviteToken=<token>": the section, opened from an invite link
            int invited = id.indexOf("?inviteToken=");
            Map<String, Object> s = feedSection(invited < 0 ? id : id.substring(0, invited), u);
            if (s == null) {
                out.add(map("type", "meta", "sectionID", id, "EOS", true, "neverLoadMore", true, "noItemStatus", 1,
                        "noItemsText", "This section is not available."));
                continue;
            }
            // A service's section needs the user's sign-in to that service: without a token the service asks to sign in again.
            String service = (String) s.get("service");
            if (service != null && !service.equals("flipboard") && !hasToken(u, service)) {
                out.add(map("type", "meta", "sectionID", id, "EOS", true, "action", "relogin", "service", service));
                continue;
            }
            List<String> ids = new ArrayList<>((List<String>) s.get("items"));
            User viewer = u;
            ids.removeIf(i -> hiddenFor(viewer, items.get(i)));
            if (refresh) {
                Map<String, Object> meta = map("title", s.get("title"), "description", s.get("description"), "feedType", s.get("feedType"),
                        "service", s.get("service"), "userid", s.get("userid"), "magazineTarget", s.get("magazineTarget"),
                        "magazineVisibility", s.get("magazineVisibility"));
                meta.put("remoteid", invited < 0 ? id : id.substring(0, invited));
                if ("magazine".equals(s.get("feedType"))) meta.put("contributors", contributorList(s));
                User author = "magazine".equals(s.get("feedType")) || "profile".equals(s.get("feedType")) ? user((String) s.get("userid")) : null;
                if (author != null) {
                    meta.put("authorDisplayName", author.realName);
                    meta.put("authorUsername", author.username);
                }
                if ("profile".equals(s.get("feedType")) && u != null) meta.put("isBlockingAuthor", u.blocked.contains((String) s.get("userid")));
                out.add(map("type", "meta", "sectionID", id, "section", meta));
                // The invite the id names, else one whose link the user opened and has not taken up yet
                User viewing = u;
                String token = invited >= 0 ? id.substring(invited + "?inviteToken=".length()) : u == null ? null
                        : u.openedInvites.stream().filter(t -> s.get("remoteid").equals(invites.get(t).get("section"))
                                && !list(s.get("contributors")).contains(String.valueOf(viewing.uid))).findFirst().orElse(null);
                Map<String, Object> invite = token == null ? null : invites.get(token);
                User from = invite == null ? null : user((String) invite.get("from"));
                if (from != null && s.get("remoteid").equals(invite.get("section"))) {
                    out.add(map("type", "meta", "sectionID", id, "invite", map("inviteToken", token,
                            "magazineTarget", s.get("magazineTarget"), "title", s.get("title"), "authorDisplayName", from.realName)));
                }
            }
            int start = 0;
            if (pageKey != null) {
                start = ids.indexOf(pageKey.startsWith("after:") ? pageKey.substring(6) : pageKey) + 1;
                if (start == 0) start = ids.size();
            }
            int end = Math.min(ids.size(), start + limit);
            if (start == 0 && "magazine".equals(s.get("feedType"))) out.add(cover(s, id));
            for (int i = start; i < end; i++) {
                Map<String, Object> item = item(ids.get(i), id);
                if (id.equals(LIKES)) item = map("type", "activity", "id", "like-" + ids.get(i), "sectionID", id, "refersTo", item);
                if (i == end - 1 && end < ids.size()) {
                    item.put("nextPageKey", "after:" + ids.get(i));
                } else if (have.contains(hashKey(item))) {
                    item = map("id", item.get("id"), "sectionID", id);
                }
                out.add(item);
            }
            if (refresh && "topic".equals(s.get("feedType"))) addSidebar(out, id, s);
            Map<String, Object> eos = map("type", "meta", "sectionID", id, "EOS", true, "neverLoadMore", end >= ids.size(),
                    "noItemStatus", ids.isEmpty() ? 0 : -1);
            if (ids.isEmpty()) eos.put("noItemsText", "Nothing here yet.");
            out.add(eos);
        }
        return out;
    }

    /** A magazine's cover, first in its feed (an empty one's too): its title and owner over a picture the server draws. */
    private Map<String, Object> cover(Map<String, Object> s, String sectionId) {
        User owner = user((String) s.get("userid"));
        Map<String, Object> image = map("largeURL", base + "/image/cover-" + s.get("magazineTarget") + ".png", "original_width", 640, "original_height", 360);
        return map("type", "sectionCover", "id", "cover-" + s.get("magazineTarget"), "sectionID", sectionId, "service", "flipboard",
                "title", s.get("title"), "authorDisplayName", owner == null ? null : owner.realName,
                "authorUsername", owner == null ? null : owner.username, "image", image, "coverImage", image);
    }

    private static boolean hasToken(User u, String service) {
        if (u == null) return false;
        for (Map<String, Object> s : u.services) {
            if (service.equals(s.get("service")) && s.get("token") != null) return true;
        }
        return false;
    }

    /** A "related" sidebar group holding the newest item of each other topic. */
    private void addSidebar(List<Map<String, Object>> out, String id, Map<String, Object> s) {
        List<Object> related = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : sections.entrySet()) {
            List<String> ids = (List<String>) e.getValue().get("items");
            if (e.getValue() != s && "topic".equals(e.getValue().get("feedType")) && !ids.isEmpty()) {
                related.add(item(ids.get(0), e.getKey()));
            }
        }
        out.add(map("type", "sidebar", "sidebarType", "sidebar", "sectionID", id, "groups", List.of(map("groupId", "related"))));
        out.add(map("type", "sidebar", "sidebarType", "group", "sectionID", id, "groupId", "related",
                "impressionValue", "related:" + id, "items", related));
        out.add(map("type", "sidebar", "sidebarType", "EOS", "sectionID", id));
    }

    // ---- read marks, commentary and likes ----------------------------------------------------

    synchronized Map<String, Object> markRead(String uid, String sectionId, List<String> oids, boolean read) {
        User u = user(uid);
        if (u == null) return fail(401, "no such user");
        Set<String> marks = u.read.computeIfAbsent(sectionId == null ? "" : sectionId, k -> new LinkedHashSet<>());
        int before = marks.size();
        if (read) marks.addAll(oids); else marks.removeAll(oids);
        Map<String, Object> m = ok();
        m.put("count", Math.abs(marks.size() - before));
        return m;
    }

    synchronized void addActivity(String itemId, String type, String userid, String text) {
        activity.computeIfAbsent(itemId, k -> new ArrayList<>()).add(map("id", "c" + nextActivityId++, "type", type,
                "userid", userid, "text", text, "service", "flipboard", "dateCreated", System.currentTimeMillis() / 1000));
    }

    /** CommentaryResult for the known item ids: their comments (commentary) or comments and likes (activity). */
    synchronized Map<String, Object> commentary(List<String> oids, boolean withLikes) {
        List<Object> result = new ArrayList<>();
        for (String oid : new LinkedHashSet<>(oids)) {
            if (!items.containsKey(oid)) continue;
            List<Object> entries = new ArrayList<>();
            int comments = 0, likes = 0;
            for (Map<String, Object> a : activity.getOrDefault(oid, List.of())) {
                boolean comment = "comment".equals(a.get("type"));
                if (comment) comments++; else likes++;
                if (comment || withLikes) {
                    Map<String, Object> entry = new LinkedHashMap<>(a);
                    User author = user((String) a.get("userid"));
                    if (author != null) entry.putAll(map("authorDisplayName", author.realName, "authorUsername", author.username));
                    entries.add(entry);
                }
            }
            result.add(map("id", oid, "commentCount", comments, "likeCount", likes, "commentary", entries));
        }
        Map<String, Object> m = ok();
        m.put("items", result);
        return m;
    }

    /**
     * A user's comment on an item, or a reply in the thread of one of its comments (parentCommentId): kept with the
     * item's comments, so the commentary of the item reads it back. The answer holds the new comment.
     */
    synchronized Map<String, Object> comment(String uid, String oid, String text, String parentCommentId) {
        if (!items.containsKey(oid)) return fail(404, "no item " + oid);
        if (text == null || text.trim().isEmpty()) return fail(400, "empty comment");
        addActivity(oid, "comment", uid, text);
        List<Map<String, Object>> list = activity.get(oid);
        Map<String, Object> comment = list.get(list.size() - 1);
        if (parentCommentId != null) comment.put("parentCommentId", parentCommentId);
        Map<String, Object> m = ok();
        m.put("result", comment);
        return m;
    }

    synchronized Map<String, Object> like(String uid, String oid, boolean like) {
        if (!items.containsKey(oid)) return fail(404, "no item " + oid);
        List<Map<String, Object>> list = activity.computeIfAbsent(oid, k -> new ArrayList<>());
        boolean has = list.stream().anyMatch(a -> "like".equals(a.get("type")) && Objects.equals(uid, a.get("userid")));
        if (like && !has) addActivity(oid, "like", uid, null);
        if (!like) list.removeIf(a -> "like".equals(a.get("type")) && Objects.equals(uid, a.get("userid")));
        return ok();
    }

    // ---- favorites -------------------------------------------------------------------------

    private Map<String, Object> tocSection(String remoteid, String title, String imageUrl) {
        Map<String, Object> s = section(remoteid);
        return map("remoteid", remoteid, "title", title != null ? title : s == null ? null : s.get("title"),
                "imageUrl", imageUrl, "service", s == null ? "flipboard" : s.get("service"),
                "feedType", s == null ? null : s.get("feedType"));
    }

    private Map<String, Object> favoritesResult(User u, boolean success, int code, String error, Object data) {
        Map<String, Object> m = map("success", success, "code", code, "version", u == null ? 0 : u.favoritesVersion);
        if (error != null) m.put("errormessage", error);
        m.put("data", data);
        return m;
    }

    /** Checks the user and the version the app holds; null when the change may go ahead. */
    private Map<String, Object> favoritesCheck(User u, String version) {
        if (u == null) return favoritesResult(null, false, 401, "no such user", new ArrayList<>());
        if (version == null || !version.equals(String.valueOf(u.favoritesVersion))) {
            return favoritesResult(u, false, 409, "favorites version " + version + " is not the current " + u.favoritesVersion, null);
        }
        return null;
    }

    synchronized Map<String, Object> favorites(String uid) {
        User u = user(uid);
        if (u == null) return favoritesResult(null, false, 401, "no such user", new ArrayList<>());
        return favoritesResult(u, true, 200, null, new ArrayList<>(u.favorites));
    }

    synchronized Map<String, Object> addFavorite(String uid, String version, String remoteid, String title, String imageUrl) {
        User u = user(uid);
        Map<String, Object> error = favoritesCheck(u, version);
        if (error != null) return error;
        if (remoteid == null) return favoritesResult(u, false, 400, "sectionid is required", null);
        if (u.favorites.stream().noneMatch(f -> remoteid.equals(f.get("remoteid")))) {
            u.favorites.add(tocSection(remoteid, title, imageUrl));
            u.favoritesVersion++;
        }
        return favoritesResult(u, true, 200, null, map("remoteid", remoteid));
    }

    synchronized Map<String, Object> removeFavorites(String uid, String version, List<String> remoteids) {
        User u = user(uid);
        Map<String, Object> error = favoritesCheck(u, version);
        if (error != null) return error;
        if (u.favorites.removeIf(f -> remoteids.contains(f.get("remoteid")))) u.favoritesVersion++;
        return favoritesResult(u, true, 200, null, map("removed", remoteids));
    }

    synchronized Map<String, Object> moveFavorite(String uid, String version, int from, int to) {
        User u = user(uid);
        Map<String, Object> error = favoritesCheck(u, version);
        if (error != null) return error;
        if (from < 0 || to < 0 || from >= u.favorites.size() || to >= u.favorites.size()) {
            return favoritesResult(u, false, 400, "no favorite at " + from + " or " + to, null);
        }
        u.favorites.add(to, u.favorites.remove(from));
        u.favoritesVersion++;
        return favoritesResult(u, true, 200, null, map("from", from, "to", to));
    }

    // ---- user state ------------------------------------------------------------------------

    private Map<String, Object> state(User u, boolean success, int code, String error) {
        Map<String, Object> m = map("success", success, "code", code);
        if (error != null) m.put("errormessage", error);
        // The app's user state lists the user's sections (tocSections); a state that does not
        // list them yet answers with the user's sections.
        Map<String, Object> data = new LinkedHashMap<>();
        if (u.stateData instanceof Map) data.putAll((Map<String, Object>) u.stateData);
        if (!data.containsKey("tocSections")) {
            List<Object> toc = new ArrayList<>();
            for (String id : u.sections) toc.add(tocSection(id, null, null));
            data.put("tocSections", toc);
        }
        m.put("state", map("revision", u.stateRevision, "data", data));
        return m;
    }

    // ---- content guide folders and search ------------------------------------------------------

    /**
     * The section list of a content guide folder: pageKey names a feed type ("topic", "magazine")
     * and the sections of that type are its rows; "getMyLists?service=X" gives the sections of
     * service X (a linked account's lists). A key that no section has gives no rows.
     */
    synchronized Map<String, Object> sectionList(String pageKey) {
        List<Object> rows = new ArrayList<>();
        String service = pageKey != null && pageKey.startsWith("getMyLists?service=") ? pageKey.substring("getMyLists?service=".length()) : null;
        for (Map<String, Object> s : sections.values()) {
            if (service != null ? service.equals(s.get("service")) : pageKey != null && pageKey.equals(s.get("feedType"))) {
                rows.add(map("type", "feed", "remoteid", s.get("remoteid"), "title", s.get("title"),
                        "description", s.get("description"), "service", s.get("service")));
            }
        }
        return map("items", rows);
    }

    /** The sections, then the items, whose title holds the query (in any case); an item's row opens its section. */
    synchronized List<Map<String, Object>> search(String query) {
        List<Map<String, Object>> found = new ArrayList<>();
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) return found;
        for (Map<String, Object> s : sections.values()) {
            if (String.valueOf(s.get("title")).toLowerCase(Locale.ROOT).contains(q)) {
                found.add(map("category", "sections", "remoteid", s.get("remoteid"), "title", s.get("title"), "service", s.get("service")));
            }
        }
        for (Map<String, Object> s : sections.values()) {
            for (Object id : list(s.get("items"))) {
                Map<String, Object> item = items.get(id);
                if (item != null && item.get("title") != null && String.valueOf(item.get("title")).toLowerCase(Locale.ROOT).contains(q)) {
                    found.add(map("category", "items", "remoteid", s.get("remoteid"), "title", item.get("title"), "service", s.get("service")));
                }
            }
        }
        return found;
    }

    synchronized Map<String, Object> getState(User u) {
        return state(u, true, 200, null);
    }

    /** Stores the state when the app changed the revision the server holds, and moves to the next revision. */
    synchronized Map<String, Object> putState(User u, String revision, String data) {
        if (revision == null || !revision.equals(String.valueOf(u.stateRevision))) {
            return state(u, false, 409, "state revision " + revision + " is not the current " + u.stateRevision);
        }
        u.stateData = Json.parse(data);
        u.stateRevision++;
        // A user who never had favorites (a new account) gets the sections of this state as the
        // home's first favorites.
        Object toc = u.stateData instanceof Map ? ((Map<String, Object>) u.stateData).get("tocSections") : null;
        if (u.favoritesVersion == 0 && u.favorites.isEmpty() && toc instanceof List && !((List<Object>) toc).isEmpty()) {
            for (Object t : (List<Object>) toc) u.favorites.add(new LinkedHashMap<>((Map<String, Object>) t));
            u.favoritesVersion = 1;
        }
        return state(u, true, 200, null);
    }

    // ---- what the user wants less of ---------------------------------------------------------

    /** Whether the user muted the item's source domain (mutedSourceDomains of the user state) or asked for less of it ("url"). */
    private boolean hiddenFor(User u, Map<String, Object> item) {
        if (u == null || item == null || !(item.get("sourceURL") instanceof String)) return false;
        String host;
        try {
            host = java.net.URI.create((String) item.get("sourceURL")).getHost();
        } catch (IllegalArgumentException e) {
            return false;
        }
        if (host == null) return false;
        String domain = host.startsWith("www.") ? host.substring(4) : host;
        Object muted = u.stateData instanceof Map ? ((Map<String, Object>) u.stateData).get("mutedSourceDomains") : null;
        if (muted instanceof List && ((List<Object>) muted).contains(domain)) return true;
        for (Map<String, Object> p : u.negativePreferences) {
            if ("url".equals(p.get("type")) && domain.equals(p.get("value"))) return true;
        }
        return false;
    }

    /** The user wants less of a source domain ("url") or a topic in a section; undo takes it back. */
    synchronized Map<String, Object> negativePreference(User u, String type, String value, String section, long timestamp, boolean undo) {
        if (type == null || value == null) return fail(400, "type and value are needed");
        u.negativePreferences.removeIf(p -> type.equals(p.get("type")) && value.equals(p.get("value")));
        if (!undo) u.negativePreferences.add(map("type", type, "value", value, "section", section, "timestamp", timestamp));
        return ok();
    }

    /** The user blocks (or unblocks) these users; their profiles' meta then says isBlockingAuthor. */
    synchronized Map<String, Object> block(User u, List<String> uids, boolean block) {
        if (block) u.blocked.addAll(uids);
        else u.blocked.removeAll(uids);
        return ok();
    }

    /** A report of an item, or of a magazine (type "magazine", no oid): kept with who made it and why. */
    synchronized Map<String, Object> flag(String uid, String oid, String section, String url, String type) {
        flags.add(map("userid", uid, "oid", oid, "section", section, "url", url, "type", type));
        return ok();
    }

    // ---- ads -------------------------------------------------------------------------------

    /** The stored ads for a section (an ad without a section_id serves every section). */
    synchronized Map<String, Object> adQuery(String sectionId, int max) {
        List<Object> found = new ArrayList<>();
        for (Map<String, Object> ad : ads) {
            Object target = ad.get("section_id");
            if ((target == null || target.equals(sectionId)) && (max <= 0 || found.size() < max)) found.add(ad);
        }
        Map<String, Object> m = ok();
        m.put("ads", found);
        return m;
    }

    synchronized void adEvent(String kind, Map<String, Object> params) {
        Map<String, Object> e = new LinkedHashMap<>(params);
        e.put("event_kind", kind);
        adEvents.add(e);
    }

    // ---- helpers ---------------------------------------------------------------------------

    /** A JSON object of the key/value pairs, leaving out null values. */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static Map<String, Object> ok() {
        return map("success", true, "code", 200);
    }

    static Map<String, Object> fail(int code, String message) {
        return map("success", false, "code", code, "errormessage", message);
    }

    private static List<Object> list(Object o) {
        return o == null ? List.of() : (List<Object>) o;
    }

    private static int intOf(Object o, int dflt) {
        return o instanceof Number ? ((Number) o).intValue() : dflt;
    }

    private static String sha1(byte[] b) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-1").digest(b)) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
