/*
 * Files a bug report in the issue tracker as a chain of three REST calls on the IO scheduler: a
 * user search by the reporter's email, whose first hit names the reporter, then the issue's
 * creation, then one multipart upload of the app's diagnostics to the new issue's key. The API
 * proxy is cached in static fields and rebuilt when the base URL preference changes. ReporterName
 * also records the email address in the preferences and the user's state. UploadAttachments
 * collects the section, item, state, message bus, request log, screenshot, crash, experiment and
 * network data at the moment it runs.
 */
package flipboard.service;

import android.net.Uri;
import android.support.v4.util.ArrayMap;

import flipboard.experiments.ExperimentManager;
import flipboard.io.MessageBus;
import flipboard.io.NetworkManager;
import flipboard.io.RequestLog;
import flipboard.json.BaseModel;
import flipboard.json.JsonParser;
import flipboard.json.ResponseConverterFactory;
import flipboard.model.UserState;
import flipboard.util.Log2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Files bug reports in the issue tracker (Jira's REST API, at the "jira_baseurl" preference): the
 * reporter is found by the email address given, the issue is created, and the app's diagnostics
 * (UploadAttachments) are attached to it.
 */
public final class JiraClient {
    /**
     * Tagged logger; AttachmentsUploaded and AttachmentsFailed write each upload's outcome to it.
     */
    static final Log2 log = Log2.create("jira");
    /** The project the app's reports go to. */
    static final String PROJECT_KEY = "AND";

    private JiraClient() {
    }

    /** The tracker's REST calls. */
    public interface JiraApi {
        /**
         * reportIssue passes the reporter's email address as the query, and ReporterName uses only
         * the first user returned.
         */
        @GET("rest/api/2/user/search")
        Observable<List<User>> searchUsers(@Query("username") String query);

        /**
         * The answer's key is what the attachment upload addresses the new issue by.
         */
        @POST("rest/api/2/issue")
        Observable<IssueResponse> createIssue(@Body RequestBody issue);

        /**
         * Each part name closes the quoted name and opens a filename, so every part goes up as a
         * field named file with its own file name. Retrofit skips a null part, so a diagnostic
         * that is absent is simply not uploaded.
         */
        @Multipart
        @Headers("X-Atlassian-Token: no-check")
        @POST("rest/api/2/issue/{key}/attachments")
        Observable<List<Map<String, Object>>> attachments(@Path("key") String issueKey,
                                                          @Part("file\"; filename=\"crash.json") RequestBody crashDump,
                                                          @Part("file\"; filename=\"section.json") RequestBody sectionJson,
                                                          @Part("file\"; filename=\"item.json") RequestBody item,
                                                          @Part("file\"; filename=\"userstate.json") RequestBody state,
                                                          @Part("file\"; filename=\"messagebus.json") RequestBody messagebus,
                                                          @Part("file\"; filename=\"requests.json") RequestBody requestLog,
                                                          @Part("file\"; filename=\"screenshot.png") RequestBody screenshot,
                                                          @Part("file\"; filename=\"experiments.txt") RequestBody experiments,
                                                          @Part("file\"; filename=\"network.json") RequestBody network);
    }

    /**
     * Built lazily and shared; it matches only the base URL held in apiBaseUrl.
     */
    private static JiraApi api;
    private static String apiBaseUrl;

    /** The API at the base URL the preferences hold now. */
    public static synchronized JiraApi getApi() {
        // Read on every call, so a changed preference takes effect on the next request.
        String baseUrl = FlipboardManager.getPreferences().getString("jira_baseurl", "https://jira.example.com/");
        // Retrofit rejects a base URL without a trailing slash; a value ending in "/jira" becomes
        // one ending in "/jira/".
        if (!baseUrl.endsWith("/")) {
            baseUrl += "/";
        }
        // Rebuilds only on first use or when the normalized base differs; the method's lock keeps
        // the check and the rebuild together.
        if (api == null || !baseUrl.equals(apiBaseUrl)) {
            // The calls go through the app's shared HTTP client, return Observables through the
            // RxJava adapter, and are converted by the app's converter factory.
            api = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(flipboard.io.NetworkManager.instance.getHttpClient())
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .addConverterFactory(new ResponseConverterFactory())
                    .build()
                    .create(JiraApi.class);
            apiBaseUrl = baseUrl;
        }
        return api;
    }

    /**
     * Files the issue with the reporter whose account the email address finds; the diagnostics
     * and the screenshot (when given) go along as attachments. Emits what the tracker answers
     * for the attachments.
     */
    @SuppressWarnings("unchecked")
    public static Observable<List<Map<String, Object>>> reportIssue(final Issue issue, Uri screenshot, String reporterEmail) {
        // Each step starts only after the previous one emits, so an empty search, a failed
        // creation or a failed upload ends the chain with that error. The raw Func1 casts fit the
        // untyped Func1 classes into the chain, and subscribeOn runs the search and the calls
        // chained from it on the IO scheduler.
        return getApi().searchUsers(reporterEmail)
                .map((Func1<List<User>, String>) (Func1) new ReporterName())
                .flatMap(reporterName -> {
                    // Mutates the caller's Issue, replacing any reporter it had; it must happen
                    // before the issue is serialized on the next line.
                    issue.fields.reporter = new Reporter();
                    issue.fields.reporter.name = reporterName;
                    return getApi().createIssue(RequestBody.create(MediaType.parse("application/json"), JsonParser.toJson(issue)));
                })
                .flatMap((Func1<IssueResponse, Observable<List<Map<String, Object>>>>) (Func1) new UploadAttachments(issue, screenshot))
                .subscribeOn(Schedulers.io());
    }

    /** A report: its fields as the tracker takes them, and the raw data of the item it is about. */
    public static class Issue extends BaseModel {
        public Fields fields = new Fields();
        /** The item's JSON, attached as it is; not part of the issue's fields. */
        public transient String itemData;
    }

    public static class Fields extends BaseModel {
        public Project project = new Project();
        public IssueType issuetype = new IssueType();
        public String summary;
        public String description;
        public Reporter reporter;
        /** The section the report is about, or null. */
        public String feedId;

        public String getFeedId() {
            return feedId;
        }
    }

    public static class Project extends BaseModel {
        public String key = PROJECT_KEY;
    }

    public static class IssueType extends BaseModel {
        public String name = "Bug";
    }

    public static class Reporter extends BaseModel {
        public String name;
    }

    /** The tracker's answer to a created issue. */
    public static class IssueResponse extends BaseModel {
        public String id;
        public String key;
    }

    /** A user of the tracker. */
    public static class User extends BaseModel {
        public String name;
        public String emailAddress;
        public String displayName;
    }

    /**
     * Third step of reportIssue: given the created issue's response, it gathers the diagnostics
     * and returns the upload Observable. It keeps the issue for its feedId and itemData, and the
     * screenshot Uri, which may be null.
     */
    public static final class UploadAttachments implements Func1 {
        final JiraClient.Issue issue;
        final Uri uri;

        public UploadAttachments(JiraClient.Issue issue, Uri uri) {
            this.issue = issue;
            this.uri = uri;
        }

        @Override
        public final Object call(Object obj) {
            // The previous step emits an IssueResponse; any other type would fail here with a
            // ClassCastException.
            JiraClient.IssueResponse issueResponse = (JiraClient.IssueResponse) obj;
            RequestBody sectionJson = null;
            // section.json is built only when the report names a section and the current user has
            // it; otherwise the part stays null and is left out.
            String sectionIdentifier = this.issue.fields.getFeedId();
            if (sectionIdentifier != null) {
                Section section = FlipboardManager.instance.getUser().getSectionById(sectionIdentifier);
                if (section != null) {
                    ArrayMap<String, Object> sectionJsonObject = new ArrayMap();
                    sectionJsonObject.put("loading", section.updating.get());
                    sectionJsonObject.put("EOF", section.endOfList);
                    sectionJsonObject.put("toc_data", section.tocSection);
                    sectionJsonObject.put("meta", section.getMeta2());
                    sectionJsonObject.put("sidebar", section.sidebarGroups);
                    sectionJsonObject.put("items", section.ensureItems());
                    sectionJson = RequestBody.create(MediaType.parse("text/json"), JsonParser.toJson(sectionJsonObject));
                }
            }
            // item.json is the raw string kept on the Issue, sent as it is.
            RequestBody item = null;
            if (this.issue.itemData != null) {
                item = RequestBody.create(MediaType.parse("text/json"), this.issue.itemData);
            }
            // The user state and the message bus data are always attached, as they are at this
            // moment.
            UserState state = FlipboardManager.instance.getUser().userState();
            RequestBody stateRequestBody = RequestBody.create(MediaType.parse("text/json"), state.toString());
            RequestBody messagebusJson = RequestBody.create(MediaType.parse("text/json"), JsonParser.toJson(MessageBus.INSTANCE.getUserDataMap()));
            RequestBody requestLogJson = null;
            // Copied first so the slice below is taken from a snapshot of the log; an empty log
            // sends no requests.json.
            List logEntries = new ArrayList(RequestLog.getEntries());
            if (!logEntries.isEmpty()) {
                // only the most recent 200 log entries are attached
                List slice;
                // With 350 entries, subList(150, 350) keeps the entries at indices 150 to 349;
                // with 200 or fewer the whole snapshot goes.
                if (logEntries.size() > 200) {
                    slice = logEntries.subList(logEntries.size() - 200, logEntries.size());
                } else {
                    slice = logEntries;
                }
                requestLogJson = RequestBody.create(MediaType.parse("text/json"), JsonParser.toJson(slice));
            }
            RequestBody screenshot = null;
            // The screenshot is read from the Uri's path as a local file; with no Uri no
            // screenshot part is sent.
            if (this.uri != null) {
                screenshot = RequestBody.create(MediaType.parse("image/*"), new File(this.uri.getPath()));
            }
            // Crash info, experiment ids and the network state are attached on every report.
            RequestBody crashDump = RequestBody.create(MediaType.parse("text/json"), JsonParser.toJson(FlipboardManager.getCrashInfo()));
            RequestBody experimentsRequestBody = RequestBody.create(MediaType.parse("text/plain"), ExperimentManager.getExperimentIds());
            // The network state at upload time, such as connectivity, Wi-Fi, metering, the
            // data-saving setting and the URLs in flight, goes up as network.json.
            ArrayMap<String, Object> networkInfo = new ArrayMap();
            networkInfo.put("connected", NetworkManager.isNetworkAvailable());
            networkInfo.put("wifi", NetworkManager.instance.isOnWifi());
            networkInfo.put("paused", NetworkManager.isRestrictedState());
            networkInfo.put("network type", NetworkManager.instance.getNetworkTypeName());
            networkInfo.put("is_metered", NetworkManager.instance.isMetered());
            networkInfo.put("reduce_data_use_setting", NetworkManager.instance.getMobileDataSetting());
            networkInfo.put("running_requests", NetworkManager.instance.getTrackedUrls());
            networkInfo.put("available", NetworkManager.isUnrestrictedNetwork());
            RequestBody networkRequestBody = RequestBody.create(MediaType.parse("text/json"), JsonParser.toJson(networkInfo));
            // The arguments must stay in the interface's part order. doOnNext and doOnError only
            // log, so the upload's result or error still reaches reportIssue's subscriber.
            return JiraClient.getApi().attachments(issueResponse.key, crashDump, sectionJson, item, stateRequestBody, messagebusJson, requestLogJson, screenshot, experimentsRequestBody, networkRequestBody)
                    .doOnNext(new AttachmentsUploaded(this, issueResponse)).doOnError(new AttachmentsFailed(this, issueResponse));
        }
    }

    /** The diagnostics of a filed issue could not be attached (the issue itself is filed). */
    static final class AttachmentsFailed implements Action1<Throwable> {
        final UploadAttachments upload;
        final JiraClient.IssueResponse issueResponse;

        AttachmentsFailed(UploadAttachments upload, JiraClient.IssueResponse issueResponse) {
            this.upload = upload;
            this.issueResponse = issueResponse;
        }

        @Override
        public void call(Throwable error) {
            // Logs and lets the error travel on; the issue is already filed, only without its
            // diagnostics.
            JiraClient.log.warning("attachments of issue %s not uploaded: %s", issueResponse.key, error);
        }
    }

    /** The diagnostics of a filed issue were attached. */
    static final class AttachmentsUploaded implements Action1<Object> {
        final UploadAttachments upload;
        final JiraClient.IssueResponse issueResponse;

        AttachmentsUploaded(UploadAttachments upload, JiraClient.IssueResponse issueResponse) {
            this.upload = upload;
            this.issueResponse = issueResponse;
        }

        @Override
        public void call(Object attachments) {
            // Logs the tracker's answer for the uploaded files with the issue key.
            JiraClient.log.info("issue %s filed, attachments: %s", issueResponse.key, attachments);
        }
    }

    /**
     * Second step of reportIssue: turns the user search result into the reporter's login name, and
     * remembers the address found in the preferences and in the user's state.
     */
    public static final class ReporterName implements Func1 {
        @Override
        public final Object call(Object obj) {
            List<JiraClient.User> results = (List) obj;
            // Thrown inside map, this becomes the chain's error before any issue is created.
            if (results.isEmpty()) {
                throw new RuntimeException("No user results");
            }
            // The first user is taken even when the search returns several.
            JiraClient.User user = results.get(0);
            String userEmail = user.emailAddress;
            Log2.LOG.debug("found user %s", userEmail);
            // Past addresses come from the user's state or, when it has none, from the preference
            // set.
            List emails = FlipboardManager.instance.getUser().getPreviousEmails();
            if (emails == null) {
                emails = new ArrayList(FlipboardManager.getPreferences().getStringSet("report_issue_previously_used_email_addresses", new TreeSet()));
            }
            // the most recently used address goes first
            if (userEmail.length() != 0) {
                // Removing and then inserting at index 0 moves an existing address to the front
                // without a duplicate: for [a, b] with b found, the list becomes [b, a].
                emails.remove(userEmail);
                emails.add(0, userEmail);
            }
            // The preference holds the addresses as a sorted set.
            FlipboardManager.getPreferences().edit().putStringSet("report_issue_previously_used_email_addresses", new TreeSet(emails)).apply();
            SectionManager sectionManager = FlipboardManager.instance.getUser();
            if (!(emails == null || emails.isEmpty())) {
                // The list reaches the user's state through post, which applies it on the main
                // thread after what runs there now.
                sectionManager.post(new SectionManager.KeepPreviousEmails(sectionManager, emails));
            }
            // The login name, not the email address, is what the issue's reporter field takes.
            return user.name;
        }
    }
}
