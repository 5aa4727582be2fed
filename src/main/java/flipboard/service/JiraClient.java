package flipboard.service;

import android.net.Uri;

import flipboard.json.BaseModel;
import flipboard.json.JsonParser;
import flipboard.json.ResponseConverterFactory;
import flipboard.util.Log2;

import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import rx.Observable;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Files bug reports in the issue tracker (Jira's REST API, at the "jira_baseurl" preference): the
 * reporter is found by the email address given, the issue is created, and the app's diagnostics
 * (JiraClient$2) are attached to it.
 */
public final class JiraClient {
    static final Log2 log = Log2.create("jira");
    /** The project the app's reports go to. */
    static final String PROJECT_KEY = "AND";

    private JiraClient() {
    }

    /** The tracker's REST calls. */
    public interface JiraApi {
        @GET("rest/api/2/user/search")
        Observable<List<User>> searchUsers(@Query("username") String query);

        @POST("rest/api/2/issue")
        Observable<IssueResponse> createIssue(@Body RequestBody issue);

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

    private static JiraApi api;
    private static String apiBaseUrl;

    /** The API at the base URL the preferences hold now. */
    public static synchronized JiraApi getApi() {
        String baseUrl = FlipboardManager.getPreferences().getString("jira_baseurl", "https://jira.example.com/");
        if (!baseUrl.endsWith("/")) {
            baseUrl += "/";
        }
        if (api == null || !baseUrl.equals(apiBaseUrl)) {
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
        return getApi().searchUsers(reporterEmail)
                .map((Func1<List<User>, String>) (Func1) new JiraClient$5())
                .flatMap(reporterName -> {
                    issue.fields.reporter = new Reporter();
                    issue.fields.reporter.name = reporterName;
                    return getApi().createIssue(RequestBody.create(MediaType.parse("application/json"), JsonParser.toJson(issue)));
                })
                .flatMap((Func1<IssueResponse, Observable<List<Map<String, Object>>>>) (Func1) new JiraClient$2(issue, screenshot))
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
}
