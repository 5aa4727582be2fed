// Stand-in server: the local replacement for the issue tracker (Jira's REST API) that bug reports go to
// (the app's "jira_baseurl" preference points at it). On the JDK's com.sun.net.httpserver, it keeps the
// tracker's users (seeded from stubs/server/data/jira-users.json), answers user searches, and stores
// the issues created and the files attached to them.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("unchecked")
public final class JiraServer {
    private static final Pattern ATTACHMENTS = Pattern.compile("/rest/api/2/issue/([^/]+)/attachments");
    private static final Pattern PART_NAME = Pattern.compile("filename=\"([^\"]*)\"");

    private final HttpServer http;
    private final List<Map<String, Object>> users = new ArrayList<>();
    private final Map<String, Map<String, Object>> issues = new LinkedHashMap<>();
    private final Map<String, List<Map<String, Object>>> attachments = new LinkedHashMap<>();
    private int nextIssue = 1;
    private int nextAttachment = 10001;

    private JiraServer(File dataDir) throws IOException {
        File seed = new File(dataDir, "jira-users.json");
        if (seed.isFile()) {
            for (Object u : (List<Object>) Json.parse(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8))) {
                users.add((Map<String, Object>) u);
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a tracker on a free localhost port with the users in stubs/server/data. */
    public static JiraServer start() {
        try {
            return new JiraServer(FlapServer.dataDir());
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the stand-in tracker", e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The issues created, by key, each with its fields as sent. */
    public synchronized Map<String, Map<String, Object>> issues() {
        return new LinkedHashMap<>(issues);
    }

    /** The file names attached to an issue, in order. */
    public synchronized List<String> attachmentNames(String issueKey) {
        List<String> names = new ArrayList<>();
        for (Map<String, Object> a : attachments.getOrDefault(issueKey, new ArrayList<>())) {
            names.add((String) a.get("filename"));
        }
        return names;
    }

    /** An attached file's content. */
    public synchronized byte[] attachment(String issueKey, String filename) {
        for (Map<String, Object> a : attachments.getOrDefault(issueKey, new ArrayList<>())) {
            if (filename.equals(a.get("filename"))) {
                return (byte[]) a.get("content");
            }
        }
        return null;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            Matcher m = ATTACHMENTS.matcher(path);
            if (path.equals("/rest/api/2/user/search") && "GET".equals(ex.getRequestMethod())) {
                send(ex, 200, searchUsers(query(ex, "username")));
            } else if (path.equals("/rest/api/2/issue") && "POST".equals(ex.getRequestMethod())) {
                Map<String, Object> created = createIssue((Map<String, Object>) Json.parse(new String(body, StandardCharsets.UTF_8)));
                send(ex, created.containsKey("errors") ? 400 : 201, created);
            } else if (m.matches() && "POST".equals(ex.getRequestMethod())) {
                String key = URLDecoder.decode(m.group(1), StandardCharsets.UTF_8);
                List<Map<String, Object>> added = attach(key, ex.getRequestHeaders().getFirst("Content-Type"), body);
                if (added == null) {
                    send(ex, 404, map("errorMessages", List.of("Issue does not exist")));
                } else {
                    send(ex, 200, added);
                }
            } else {
                send(ex, 404, map("errorMessages", List.of("no such call: " + path)));
            }
        } catch (RuntimeException e) {
            send(ex, 500, map("errorMessages", List.of(String.valueOf(e))));
        } finally {
            ex.close();
        }
    }

    /** The users whose name, email address or display name contains the query (any case). */
    private synchronized List<Map<String, Object>> searchUsers(String query) {
        List<Map<String, Object>> found = new ArrayList<>();
        String q = query == null ? "" : query.toLowerCase(Locale.US);
        for (Map<String, Object> u : users) {
            for (String field : new String[]{"name", "emailAddress", "displayName"}) {
                Object v = u.get(field);
                if (!q.isEmpty() && v != null && v.toString().toLowerCase(Locale.US).contains(q)) {
                    found.add(u);
                    break;
                }
            }
        }
        return found;
    }

    private synchronized Map<String, Object> createIssue(Map<String, Object> issue) {
        Map<String, Object> fields = issue == null ? null : (Map<String, Object>) issue.get("fields");
        // Only a missing summary and an unknown reporter are rejected here, where Jira also
        // requires the project and issue type fields.
        if (fields == null || fields.get("summary") == null) {
            return map("errors", map("summary", "You must specify a summary of the issue."));
        }
        Map<String, Object> reporter = (Map<String, Object>) fields.get("reporter");
        if (reporter != null && users.stream().noneMatch(u -> u.get("name").equals(reporter.get("name")))) {
            return map("errors", map("reporter", "The reporter specified is not a user."));
        }
        Map<String, Object> project = (Map<String, Object>) fields.get("project");
        // One counter is shared by every project, so after ABC-1 the first issue of project XYZ
        // becomes XYZ-2, unlike Jira, which numbers each project's issues separately.
        String key = (project != null && project.get("key") != null ? project.get("key") : "ISSUE") + "-" + nextIssue;
        String id = String.valueOf(10000 + nextIssue++);
        issues.put(key, fields);
        attachments.put(key, new ArrayList<>());
        return map("id", id, "key", key, "self", url() + "/rest/api/2/issue/" + id);
    }

    /** Stores the files of a multipart/form-data body; null for an unknown issue. */
    private synchronized List<Map<String, Object>> attach(String key, String contentType, byte[] body) {
        if (!issues.containsKey(key)) {
            return null;
        }
        List<Map<String, Object>> added = new ArrayList<>();
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            return added;
        }
        byte[] delimiter = ("--" + contentType.substring(b + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, headersEnd);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            Matcher name = PART_NAME.matcher(headers);
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            content.write(body, headersEnd + 4, next - 2 - (headersEnd + 4));
            if (name.find()) {
                // Each added file is reported with only id, filename and size, where Jira's reply
                // for each attachment also carries fields such as self, author, created, mimeType
                // and content.
                Map<String, Object> a = map("id", String.valueOf(nextAttachment++), "filename", name.group(1),
                        "size", content.size());
                added.add(new LinkedHashMap<>(a));
                a.put("content", content.toByteArray());
                attachments.get(key).add(a);
            }
            pos = next;
        }
        return added;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        if (from < 0) {
            return -1;
        }
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String query(HttpExchange ex, String name) {
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) {
            return null;
        }
        for (String pair : q.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static void send(HttpExchange ex, int status, Object body) throws IOException {
        byte[] bytes = Json.write(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
