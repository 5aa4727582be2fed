/*
 * Builds query-string URLs for the Flap server and runs one HTTP call per request object,
 * reporting the result through callbacks. Public methods on FlapApi fill in a request subclass and
 * call submit, which moves execute onto RxJava's io scheduler. execute calls buildUrl, which joins
 * the current baseUrl, the service path, the user id, the device and locale fields, and the pairs
 * packed by appendParams. It then sends the call through NetworkManager's OkHttp client and parses
 * the JSON body. Results parsed as a Map count as success only with HTTP 200 and a true "success"
 * field. baseUrl is shared mutable state: it is read from preferences at construction and replaced
 * by a preference listener.
 */
package flipboard.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.widget.Toast;

import flipboard.app.AppInfo;
import flipboard.experiments.ExperimentManager;
import flipboard.io.NetworkManager;
import flipboard.json.JsonIterator;
import flipboard.json.JsonParser;
import flipboard.model.AdMetricValues;
import flipboard.model.CommentaryResult;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FlapObjectResult;
import flipboard.model.FlintObject;
import flipboard.model.SearchResultCategory;
import flipboard.model.SearchResultItem;
import flipboard.model.SearchResultStream;
import flipboard.model.SectionListResult;
import flipboard.model.UserInfo;
import flipboard.model.UserState;
import flipboard.toolbox.MathUtil;
import flipboard.toolbox.StringUtil;
import flipboard.toolbox.UrlUtil;
import flipboard.toolbox.ViewUtil;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.FlipboardUsageManager;
import flipboard.util.FlipboardUtils;
import flipboard.util.ImageManager;
import flipboard.util.Log2;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import rx.Observable;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Client for the Flap API. Requests are executed asynchronously on a background scheduler
 * and report back through a {@link flipboard.service.FlapApi.Callback}.
 */
public class FlapApi {
	public static final Log2 log = Log2.create("flap");
	/**
	 * Config files bundled with the app.
	 */
	public static final List<String> defaultConfigFiles = Arrays.asList("contentGuide.json",
			"services.json",
			"config.json",
			"dynamicStrings.json",
			"trendingSearches.json",
			"externalLibraryFeeds.json",
			"apiClients.json",
			"firstLaunchFeedDirect.json"
			);
	/**
	 * Device type reported to the server.
	 */
	public final String appId;
	/**
	 * Casts this object itself, so construction succeeds only when the runtime instance is a
	 * FlipboardManager; otherwise the field initializer throws ClassCastException. The login
	 * methods read the current user through it.
	 */
	public final FlipboardManager flipboardService = (FlipboardManager) this;
	/**
	 * Kept for RetryRequest, which needs it to look up the user agent before each attempt.
	 */
	final Context context;
	/**
	 * User Device Information as in model and model version.
	 */
	private String deviceInfo;
	/**
	 * User Device Model
	 */
	private String deviceModel;
	/**
	 * version that you installed on your device.
	 */
	private String appVersion;
	/**
	 * Scheme and host placed before every buildUrl result. The listener below reassigns it
	 * whenever the "server_baseurl" preference changes, so URLs built afterwards go to the new
	 * server. buildServiceUrl does not use it.
	 */
	String baseUrl;
	/** SharedPreferences holds its listeners weakly; this field keeps the base url one alive. */
	private final SharedPreferences.OnSharedPreferenceChangeListener baseUrlListener;

	/**
	 * Result callback for flap requests.
	 */
	public interface Callback<T> {
		/**
		 * Runs on the io scheduler thread that executed the request, not on the thread that
		 * started it.
		 */
		void onSuccess(T result);

		/**
		 * Receives the server's "errormessage" field, an HTTP status message, or an exception's
		 * text, depending on the step at which the request stopped.
		 */
		void onError(String errorMessage);
	}

	/**
	 * Create a new FlapApi instance, and register for preference change events.
	 */
	FlapApi(Context context) {
		this.context = context;
		this.appId = AppInfo.getDeviceType();
		// Settings come from the private "flipboard_settings" file; when "server_baseurl" is
		// absent, the production default is used.
		SharedPreferences prefs = context.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE);
		this.baseUrl = prefs.getString("server_baseurl", "https://fbprod.flipboard.com");
		// HttpUrl.parse returns null for a string OkHttp cannot read as an http or https URL. Such
		// a value is reported in a long toast and replaced by the default, so URL building starts
		// from a parseable base.
		if (HttpUrl.parse(baseUrl) == null) {
			Toast.makeText(AppInfo.getApplication(), "Your custom base url configuration is invalid", Toast.LENGTH_LONG).show();
			baseUrl = "https://fbprod.flipboard.com";
		}

		prefs.registerOnSharedPreferenceChangeListener(baseUrlListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				// Other keys in the same preferences file are ignored.
				if ("server_baseurl".equals(key)) {
					// If the key has been removed, getString returns the default, so clearing the
					// preference switches requests back to the production server.
					baseUrl = sharedPreferences.getString("server_baseurl", "https://fbprod.flipboard.com");
				}
			}
		});
	}

	public String getDeviceInfo() {
		// Built once and cached for the life of this object. For example, appId "A", manufacturer
		// "M", model "X1" and SDK level 30 give "A-M-X1-30".
		if (deviceInfo == null) {
			deviceInfo = StringUtil.format("%s-%s-%s-%s", appId, Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK_INT);
		}
		return deviceInfo;
	}

	/**
	 * get User Device Model
	 */
	public String getDeviceModel() {
		// Cached like getDeviceInfo, but without the appId and the SDK level; for example "M-X1".
		if (deviceModel == null) {
			deviceModel = StringUtil.format("%s-%s", Build.MANUFACTURER, Build.MODEL);
		}
		return deviceModel;
	}

	/**
	 * App version up to the first space, followed by the build number.
	 */
	public String getAppVersion() {
		if (appVersion == null) {
			String build = AppInfo.getAppVersionName();
			// The first space ends the version name only when it is past index 0. For example,
			// "4.1 beta" with build 77 gives "4.1.77", and "4.1" with no space gives "4.1.77" as
			// well.
			int i = build.indexOf(' ');
			if (i > 0) {
				build = build.substring(0, i);
			}
			appVersion = build + "." + AppInfo.buildNumber();
		}
		return appVersion;
	}

	/**
	 * Reset the app version back to null
	 */
	public void resetAppVersion() {
		// The next getAppVersion call then rebuilds the string from AppInfo, so URLs pick up a
		// changed version or build number.
		this.appVersion = null;
	}

	/**
	 * loginWithToken to retrieve UserInfo data
	 */
	public LoginWithTokenRequest loginWithToken(String service, String serviceToken, Callback<UserInfo> callback) {
		// start submits the request before returning it, so the caller gets a handle to a request
		// that is already queued on the io scheduler.
		LoginWithTokenRequest request = new LoginWithTokenRequest(flipboardService.getUser());
		return request.start(service, serviceToken, "/v1/flipboard/loginWithToken", callback);
	}

	/**
	 * Logs in to a Flipboard account with its username and password; forgetCurrentAccount asks
	 * the server to drop the install's current account.
	 */
	public void login(String username, String password, boolean forgetCurrentAccount, LoginCallback callback) {
		// All fields are filled before submit, because execute reads them later on another thread.
		LoginRequest request = new LoginRequest(flipboardService.getUser());
		request.username = username;
		request.password = password;
		request.forgetCurrentAccount = forgetCurrentAccount;
		request.callback = callback;
		request.submit();
	}

	/**
	 * Signs in to a service whose authenticationMode is xauth with its username and password; the
	 * answer's services include the new account.
	 */
	public void xauthLogin(ConfigService config, String username, String password, LoginCallback callback) {
		// The config decides both the endpoint and the name of the username parameter; see
		// XauthLoginRequest.getUrl.
		XauthLoginRequest request = new XauthLoginRequest(flipboardService.getUser(), config);
		request.username = username;
		request.password = password;
		request.callback = callback;
		request.submit();
	}

	/** Writes the user's state (putState) over the revision it holds; the answer is the new state. */
	public void putUserState(SectionManager account, UserState userState, Callback<UserState> callback) {
		// A fresh request per call; putState reads the state data and the revision number from
		// userState at this moment.
		new UserStateRequest(account).putState(userState, callback);
	}

	public void removeService(SectionManager account, String service) {
		RemoveServiceRequest req = new RemoveServiceRequest(account);
		req.service = service;
		// With a null callback, RemoveServiceRequest skips every result branch, so the removal is
		// sent with nothing reported back.
		req.callback = null;
		req.submit();
	}

	/**
	 * Request the commentary for the given items.
	 */
	public void getCommentary(SectionManager account, List<String> itemIds, CommentaryCallback callback) {
		// The path passed here replaces the request's default path field before submit.
		new CommentaryRequest(account).start(itemIds, "/v1/social/commentary", callback);
	}

	/**
	 * Compose a message on a service, or share the item with a comment when an item id is given.
	 */
	public void composeMessage(String item, String message, String service, List<String> destinations, String url, Section section,
			       ComposeCallback callback) {
		// Uses the global user from FlipboardManager.instance rather than an account argument. A
		// non-null item id makes ComposeMessageRequest call shareWithComment instead of compose.
		new ComposeMessageRequest(FlipboardManager.instance.getUser(), item, section).start(message, service, destinations, url, callback);
	}

	/**
	 * Reserve a url on the server.
	 */
	public void reserveUrl(SectionManager account, Callback<Map<String, Object>> callback) {
		new ReserveUrlRequest(account).start(callback);
	}

	/**
	 * Request the section lists of a service.
	 */
	public void getSectionLists(SectionManager account, ConfigService service, String pageKey, SectionListCallback callback) {
		// The config's subsectionMethodName becomes the request path; SectionListsRequest puts a
		// "/" in front of it.
		new SectionListsRequest(account).start(service.subsectionMethodName, pageKey, callback);
	}

	/**
	 * Search the server's sections and items for the query.
	 */
	public void search(SectionManager account, String query, int category, SearchCallback callback) {
		SearchRequest request = new SearchRequest(account);
		request.query = query;
		// category is compared with the SearchType constants. TYPE_MEDIUM2 and TYPE_SEE_MORE parse
		// one whole result object; any other value streams items one by one.
		request.category = category;
		request.callback = callback;
		request.submit();
	}

	/**
	 * Request the share lists of a service.
	 */
	public ShareListsRequest getShareLists(SectionManager account, ConfigService service, SectionListCallback callback) {
		// Returns the request after it has been submitted.
		return new ShareListsRequest(account).start(service, callback);
	}

	/**
	 * Mark the items of a section as read.
	 */
	public void markItemsRead(SectionManager account, String sectionId, String service, Collection<FeedItem> items, Callback<Map<String, Object>> callback) {
		// An empty collection sends nothing, and the callback is then never called. items must be
		// non-null, or size() throws.
		if (items.size() > 0) {
			new MarkReadRequest(account).markRead(sectionId, service, items, callback);
		}
	}

	/**
	 * Remove a contributor from a magazine
	 */
	public void removeContributor(String magazineId, String contributorId, Callback<Map<String, Object>> callback) {
		// Runs under the global user from FlipboardManager.instance.
		new RemoveContributorRequest(FlipboardManager.instance.getUser())
				.start(magazineId, contributorId, callback);
	}

	/**
	 * Set magazine Cover
	 */
	public void setMagazineCover(SectionManager account, String magazineUrl, FeedItem item, Callback<Map<String, Object>> callback) {
		// A null item sends coverItemId with an empty value; see SetMagazineCoverRequest.execute.
		new SetMagazineCoverRequest(account).start(magazineUrl, item, callback);
	}

	/**
	 * Edit a magazine: its visibility, title, description and category as the magazine now holds them
	 */
	public void editMagazine(SectionManager account, flipboard.model.Magazine magazine, Callback<Map<String, Object>> callback) {
		// The magazine's fields are copied into the request here, so changes made to the magazine
		// after this call are not sent.
		new EditMagazineRequest(account).start(magazine.magazineTarget, magazine.magazineVisibility, magazine.title, magazine.description,
			magazine.magazineCategory, magazine.magazineContributorsCanInviteOthers, callback);
	}

	/**
	 * Retrieve an api token for a client id
	 */
	public void getApiToken(SectionManager account, String clientId, Callback<Map<String, Object>> callback) {
		new ApiTokenRequest(account).start(clientId, callback);
	}

	/**
	 * Build the app info for server call
	 */
	public String buildServiceUrl(String servicePath, SectionManager account) {
		// Unlike buildUrl, this adds no base URL, no user-id path segment, no locale_cg and no
		// jobid. servicePath must not already contain a query, because the parameters start with
		// "?".
		StringBuilder url = new StringBuilder(128);
		url.append(servicePath);
		final Locale locale = Locale.getDefault();
		final String lang = locale.getLanguage();
		final String fullLocale = locale.toString();
		// The server gets the mapped language in lang and the raw Locale.toString value in locale;
		// see mapLocale.
		final String locale2 = mapLocale(lang, fullLocale);
		url.append(
			StringUtil.format(
				"?udid=%s&tuuid=%s&ver=%s&device=%s&lang=%s&locale=%s&screensize=%.1f",
				FlipboardManager.getUdid(),
				FlipboardManager.getTuuid(),
				getAppVersion(),
				UrlUtil.encode(getDeviceInfo()),
				UrlUtil.encode(locale2),
				UrlUtil.encode(fullLocale),
				AppInfo.getScreenInches()
			)
		);

		// account must be non-null. An anonymous account sends no userid at all, while buildUrl
		// sends "0" for a null account.
		if (!account.isAnonymous()) {
			url.append("&userid=");
			url.append(account.uid);
		}

		return url.toString();
	}

	/**
	 * Map a locale to the language code used by the server.
	 */
	public static String mapLocale(String lang, String fullLocale) {
		// Chinese is split by script: "zh_TW" and "zh_HK" give "zh-Hant"; every other zh locale,
		// such as "zh_CN" or plain "zh", gives "zh-Hans". Any other locale returns its bare
		// language, so "en_US" gives "en".
		if (fullLocale.startsWith("zh")) {
			if (fullLocale.equals("zh_TW") || fullLocale.equals("zh_HK")) {
				return "zh-Hant";
			} else {
				return "zh-Hans";
			}
		} else {
			return lang;
		}
	}

	/**
	 * Determined if the config file is a default static config file or not.
	 */
	public static boolean isDefaultConfigFile(String filename) {
		// The match is exact and case-sensitive against the bundled names; a path such as
		// "x/config.json" does not match.
		return defaultConfigFiles.contains(filename);
	}

	/**
	 * Result shape: baseUrl + servicePath + "/" + userId + fixed query + the caller's pairs. For
	 * example, path "/v1/social/share" with uid 42 gives base +
	 * "/v1/social/share/42?userid=42&udid=…&jobid=…&oid=…". Each call draws a new job id from
	 * NetworkManager.
	 */
	public String buildUrl(String servicePath, SectionManager account, Object... args) {
		SharedPreferences prefs = FlipboardManager.getPreferences();
		final Locale locale = Locale.getDefault();
		final String lang = locale.getLanguage();
		final String fullLocale = locale.toString();
		// The content-guide locale can be overridden in preferences; without an override it equals
		// the device's full locale.
		String contentLocale = prefs.getString("content_guide_locale", fullLocale);
		String jobId = NetworkManager.generateJobId();
		final String locale2 = mapLocale(lang, fullLocale);
		// A null account becomes user id "0" in both the path segment and the userid parameter.
		String userId = String.valueOf((account == null) ? 0 : account.uid);
		// %.1f rounds the screen size to one decimal place, so 5.46 inches is sent as 5.5. Values
		// are URL-encoded, but udid, tuuid and the version are inserted as they are.
		StringBuilder url = new StringBuilder(128).append(baseUrl).append(servicePath).append("/").append(userId).append(
			StringUtil.format(
				"?userid=%s&udid=%s&tuuid=%s&ver=%s&device=%s&lang=%s&locale=%s&screensize=%.1f" + "&locale_cg=%s",
				userId,
				FlipboardManager.getUdid(),
				FlipboardManager.getTuuid(),
				getAppVersion(),
				UrlUtil.encode(getDeviceInfo()),
				UrlUtil.encode(locale2),
				UrlUtil.encode(fullLocale),
				AppInfo.getScreenInches(),
				UrlUtil.encode(contentLocale)
			)
		).append(String.format("&jobid=%s", jobId));

		return appendParams(url, args);
	}

	/**
	 * Appends key/value pairs; a Boolean before a pair decides whether the pair is included.
	 */
	private static String appendParams(StringBuilder requestUrl, Object... args) {
		// Reads args as key/value pairs, with an optional Boolean gate before a pair. For example,
		// ("a", 1, false, "b", 2, true, "c", [x, y], "d", null) appends "&a=1&c=x&c=y": "b" is
		// dropped by its gate and "d" by its null value.
		int argIndex = 0;
		int argCount = args.length;
		while (argIndex < argCount) {
			Object key = args[argIndex++];
			// Only a Boolean in key position acts as a gate. A Boolean in value position, such as
			// FollowListRequest's flags, is appended as "true" or "false".
			if (key instanceof Boolean) {
				if (Boolean.FALSE.equals(key)) {
					// The pair after a false gate is skipped unread, so args must still contain
					// both of its elements, or the next read goes past the array.
					argIndex += 2; // skip key and value
					continue;
				}
				else {
					// A true gate is consumed and the next element becomes the key.
					key = args[argIndex++];
				}
			}
			Object val = args[argIndex++];
			// A null value drops the whole pair, which is how optional parameters such as a null
			// pageKey stay out of the URL.
			if (val != null) {
				// Arrays and Lists expand into one "&key=value" per element, with the key
				// repeated; their elements must be non-null because toString is called on each.
				if (val instanceof Object[]) {
					for (Object v : (Object[]) val) {
						requestUrl.append("&").append(key).append('=').append(UrlUtil.encode(v.toString()));
					}
				}
				else if (val instanceof List<?>) {
					for (Object v : (List<?>) val) {
						requestUrl.append("&").append(key).append('=').append(UrlUtil.encode(v.toString()));
					}
				}
				else {
					// Keys are appended unencoded and values are URL-encoded. Callers that take a
					// key from outside data encode it themselves, as XauthLoginRequest does.
					requestUrl.append("&").append(key).append('=').append(UrlUtil.encode(val.toString()));
				}
			}
		}
		return requestUrl.toString();
	}

	/**
	 * Request the url and pass the parsed result to the callback
	 */
	static void performRequest(Callback<Map<String, Object>> callback, String url) {
		try {
			Response response = NetworkManager.instance.getHttpClient().newCall(
				NetworkManager.instance.createRequestBuilder()
					.url(url)
					.header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
					.build()
			).execute();
			if (response.code() != 200) {
				// The body is closed here because it is never read on this path.
				response.close();
				callback.onError("Unexpected response from flap: " + response.message());
				return;
			}
			Map<String, Object> result = JsonParser.parse(NetworkManager.instance.readResponseStream(response), Map.class);
			if (result != null) {
				// A missing "success" field counts as false, so the server's "errormessage" goes
				// to onError; that message is null when the field is also absent.
				if (MathUtil.getBoolean(result, "success", false)) {
					callback.onSuccess(result);
				} else {
					callback.onError(MathUtil.getString(result, "errormessage"));
				}
			} else {
				callback.onError("Unexpected null response for: " + url);
			}

		} catch (NetworkManager.NetworkException ex) {
			callback.onError(ex.getMessage());
		} catch (IOException e) {
			log.error(e);
			callback.onError("unexpected exception: " + e);
		}
	}

	public static final class ServiceDownException extends IOException {
		ServiceDownException() {
			super("flap service down");
		}
	}

	/**
	 * Base for requests; {@link #submit()} runs {@link #execute()} on the io scheduler.
	 */
	public abstract static class BaseRequest implements Action1 {
		/**
		 * Passed to buildUrl for the user id. A null account is allowed there and produces user id
		 * "0".
		 */
		final SectionManager account;

		/**
		 * Action1 entry point: the subscription in submit delivers this request as the emitted
		 * item, and that delivery runs execute.
		 */
		@Override
		public void call(Object o) {
			execute();
		}

		protected BaseRequest(SectionManager account) {
			this.account = account;
		}

		/**
		 * Emits this request as a single item, subscribed on Schedulers.io(), so execute runs on
		 * an io thread and submit returns at once. Because it is final, every request goes through
		 * the same thread hop.
		 */
		public final void submit() {
			Observable.just((Object) this).subscribeOn(Schedulers.io()).subscribe(this);
		}

		/**
		 * Implementations run the HTTP call and report through their own callback field, which
		 * must be set before submit.
		 */
		protected abstract void execute();
	}

	/**
	 * Sends every failure to onFailure. 1100 is the Flap error code used for errors that come from
	 * the client rather than from the server, and -1 stands for "no login-details error".
	 */
	public static abstract class LoginCallback implements Callback<UserInfo> {
		/**
		 * Called when the flap service is down for maintenance
		 */
		public void onMaintenance() {
			// Sent when UserInfoRequest gets HTTP 418; subclasses may override it to handle
			// maintenance separately from other failures.
			onFailure(1100, -1, "Down for maintenance");
		}

		@Override
		public final void onError(String resultMessage) {
			// Final, so plain errors always arrive as onFailure(1100, -1, message) and subclasses
			// handle all failures in one place.
			onFailure(1100, -1, resultMessage);
		}

		/**
		 * Called when the login fails, with the flap error code and the login details error
		 */
		public abstract void onFailure(int flapErrorCode, int loginDetailsError, String resultMessage);

	}

	/**
	 * Shared execute for the login-style requests; subclasses supply only the URL. The callback is
	 * a LoginCallback so that server-side failure codes and maintenance can be reported.
	 */
	private abstract class UserInfoRequest extends BaseRequest {
		public LoginCallback callback;

		UserInfoRequest(SectionManager account) {
			super(account);
		}

		protected abstract String getUrl();

		@Override
		protected final void execute() {
			// Checked only when assertions are enabled; without them, a null callback fails later
			// with a NullPointerException.
			assert callback != null;
			String url = getUrl();
			// Logs only the part before the first "?", so the username, password and token
			// parameters in the query stay out of the log.
			log.debug("flap: %s", url.split("\\?", 2)[0]);
			try {
				Response response = NetworkManager.instance.getHttpClient().newCall(
					NetworkManager.instance.createRequestBuilder()
						.url(url)
						.header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
						.build()
				).execute();
				switch (response.code()) {
					case 200:
						UserInfo res = JsonParser.parse(NetworkManager.instance.readResponseStream(response), UserInfo.class);
						if (res == null) {
							callback.onError("Unexpected null response from flap");
						} else {
							// For a server-side failure, errorcode is passed through; a missing
							// loginDetails gives -1 and a missing message gives "".
							if (!res.success) {
								callback.onFailure(res.errorcode,
									res.loginDetails != null ? res.loginDetails.error : -1,
									res.errormessage != null ? res.errormessage : "");
							} else {
								// Experiments from the login answer are stored before the callback
								// runs, so the callback already sees them.
								ExperimentManager.setServerExperiments(res.experiments);
								// When the answer nests a userInfo object, that object is passed;
								// otherwise the top-level object is passed.
								callback.onSuccess(res.userInfo != null ? res.userInfo : res);
							}
						}
						break;
					// HTTP 418 is read as down for maintenance.
					case 418:
						//DOWN FOR MAINTENANCE
						callback.onMaintenance();
						break;
					default:
						callback.onError("Unexpected response from flap: " + response.message());
						break;
				}

			} catch (NetworkManager.NetworkException ex) {
				callback.onError(ex.getMessage());
			} catch (IOException e) {
				log.error(e);
				callback.onError("unexpected exception: " + e);
			} finally {
				// The request then keeps no reference to the caller's callback once execute
				// finishes.
				callback = null;
			}
		}
	}

	/**
	 * Callback for commentary results
	 */
	public interface CommentaryCallback extends Callback<CommentaryResult> {
	}

	/**
	 * Request the commentary for items.
	 */
	private final class CommentaryRequest extends BaseRequest {
		/**
		 * Default path; start always overwrites it with the caller's path.
		 */
		private String path = "/v1/social/commentary";
		List<String> itemIds;
		CommentaryCallback callback;
		private String pageKey;

		CommentaryRequest(SectionManager account) {
			super(account);
		}

		public CommentaryRequest start(List<String> itemIds, String path, CommentaryCallback callback) {
			this.itemIds = itemIds;
			this.callback = callback;
			this.path = path;
			// A null pageKey is dropped by appendParams, so the first page is requested.
			this.pageKey = null;
			submit();
			return this;
		}

		@Override
		protected void execute() {
			// Each item id becomes its own oid parameter, for example "&oid=1&oid=2".
			String url = buildUrl(path, account, "oid", itemIds, "pageKey", pageKey);
			log.debug("flap.commentary: url=%s", url);
			try {
				Response response = NetworkManager.instance.getHttpClient().newCall(
					NetworkManager.instance.createRequestBuilder()
						.url(url)
						.header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()
				).execute();

				if (response.code() == 200) {
					CommentaryResult commentary
						= JsonParser.parse(NetworkManager.instance.readResponseStream(response), CommentaryResult.class);
					callback.onSuccess(commentary);
				} else {
					callback.onError("Unexpected response from flap: " + response.message());
				}
			} catch (NetworkManager.NetworkException ex) {
				callback.onError(ex.getMessage());
			} catch (IOException e) {
				log.error(e);
				callback.onError("Unexpected exception: " + e);
			} finally {
				callback = null;
			}
		}
	}

	private final class ComposeMessageRequest extends BaseRequest {
		private final String commentId;
		private final Section section;
		ComposeCallback callback;
		String message;
		private String url = null;
		private String service;
		private List<String> targets;

		ComposeMessageRequest(SectionManager account, String commentId, Section section) {
			super(account);
			this.commentId = commentId;
			this.section = section;
		}

		public ComposeMessageRequest start(String message, String service, List<String> targets, String url, ComposeCallback callback) {
			log.debug("Compose message: \"%s\" to be sent on %s", message, service);
			this.message = message;
			this.service = service;
			this.targets = targets;
			this.url = url;
			this.callback = callback;
			submit();
			return this;
		}

		@Override
		protected void execute() {
			// sectionid is sent only when a section with a non-empty remote id is given; otherwise
			// null leaves it out of the URL.
			String sectionId = (section == null || MathUtil.isEmpty(section.tocSection.getRemoteid())) ? null : section.tocSection.getRemoteid();
			String requestUrl;
			// commentId holds the item id passed to composeMessage. Without it, a new message goes
			// to compose; with it, shareWithComment sends the text under "text" and the item id as
			// "oid".
			if (commentId == null) {
				requestUrl = buildUrl("/v1/social/compose", account,
					"message", message,
					"service", service,
					"url", url,
					"sectionid", sectionId,
					"target", targets
				);
			} else {
				requestUrl = buildUrl("/v1/social/shareWithComment", account,
					"text", message,
					"service", service,
					"oid", commentId,
					"url", url,
					"sectionid", sectionId,
					"target", targets);
			}

			log.debug("flap.shareWithComment: url=%s", requestUrl);
			try {
				Response response = NetworkManager.instance.getHttpClient().newCall(
					NetworkManager.instance.createRequestBuilder()
						.url(requestUrl)
						.header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
						.build()
				).execute();
				if (response.code() != 200) {
					callback.onError("Unexpected response from flap: " + response.message());
				} else {
					Map<String, Object> map = JsonParser.parse(NetworkManager.instance.readResponseStream(response), Map.class);

					if (map != null) {
						if (MathUtil.getBoolean(map, "success", false)) {
							callback.onSuccess(map);
						} else {

							boolean relogin = false;
							// On failure, each target's response is checked for an action asking
							// the user to log in to that service again.
							Map<String, Object> targetResponses = MathUtil.getMap(map, "targetResponses");

							String errormessage = MathUtil.getString(map, "errormessage");
							if (targetResponses != null) {
								Iterator<String> i = targetResponses.keySet().iterator();
								while (i.hasNext()) {
									String key = i.next();
									Map<String, Object> targetResponse = MathUtil.getMap(targetResponses, key);
									String action = MathUtil.getString(targetResponse, "action");
									String targetService = MathUtil.getString(targetResponse, "service");
									// The first target with action "relogin" and a non-null
									// service shows the dialog with the top-level error message
									// and ends the scan, so at most one dialog is shown.
									if ((targetService != null && action != null) && action.equals("relogin")) {
										relogin = true;
										callback.showReloginDialog(targetService, errormessage);
										break;
									}
								}
							}
							// onError runs only when no relogin dialog was shown, so the caller
							// receives exactly one of the two.
							if (!relogin) {
								callback.onError(errormessage);
							}
						}
					} else {
						callback.onError("Unexpected null response from flap");
					}
				}
			} catch (NetworkManager.NetworkException ex) {
				callback.onError(ex.getMessage());
			} catch (IOException e) {
				log.error(e);
				callback.onError("unexpected exception: " + e);
			} finally {
				callback = null;
			}
		}
	}

	private final class ReserveUrlRequest extends BaseRequest {
		Callback<Map<String, Object>> callback;

		ReserveUrlRequest(SectionManager account) {
			super(account);
		}

		public ReserveUrlRequest start(Callback<Map<String, Object>> callback) {
			this.callback = callback;
			submit();
			return this;
		}

		@Override
		protected void execute() {
			String url = buildUrl("/v1/social/reserveURL", account);
			log.debug("reserve url: flapurl=%s", url);
			try {
				Response response = NetworkManager.instance.getHttpClient().newCall(
					NetworkManager.instance.createRequestBuilder()
						.url(url)
						.method("GET", null)
						.build()
				).execute();

				if (response.code() != 200) {
					callback.onError("Unexpected response from flap: " + response.message());
				} else {
					Map<String, Object> res = JsonParser.parse(NetworkManager.instance.readResponseStream(response), Map.class);
					if (res != null) {
						if (MathUtil.getBoolean(res, "success", false)) {
							callback.onSuccess(res);
						} else {
							callback.onError(MathUtil.getString(res, "errormessage"));
						}
					} else {
						callback.onError("Unexpected null response from flap");
					}
				}
			} catch (NetworkManager.NetworkException ex) {
				callback.onError(ex.getMessage());
			} catch (IOException e) {
				log.error(e);
				callback.onError("unexpected exception: " + e);
			} finally {
				callback = null;
			}
		}
	}

	public interface SectionListCallback extends Callback<SectionListResult> {
	}

	public final class UrlRequest extends RetryRequest {
		String url;

		UrlRequest(SectionManager account) {
			super(account);
		}

		/**
		 * Submits immediately. The URL must be complete, because getUrl returns it as it stands,
		 * without buildUrl.
		 */
		public UrlRequest setUrl(String url) {
			this.url = url;
			super.submit();
			return this;
		}

		@Override protected final String getUrl() {
			return url;
		}
	}

	public abstract class RetryRequest extends BaseRequest {
		/**
		 * When set and experiment ids exist, the request becomes a POST whose form body has one
		 * ab_test field per id.
		 */
		public boolean addExperiments = false;
		private final boolean parseResponse = false;

		RetryRequest(SectionManager account) {
			super(account);
		}

		protected abstract String getUrl();

		@SuppressWarnings("unchecked")
		@Override protected final void execute() {
			String url = getUrl();
			try {
				// Counting: the first response raises attempt to 2, the second to 3 and the third
				// to 4. A 5xx answer is therefore retried after 1000 ms and then after 2000 ms,
				// and the third attempt ends the loop whatever its status.
				int attempt = 1;
				int delay = 1000;
				while (true) {
					log.debug("URL %s", url);
					Request.Builder request = NetworkManager.instance.createRequestBuilder()
										  .url(url);
					// With no experiment ids, the request stays a GET even though the form
					// Content-Type header has been set.
					if (addExperiments) {
						request.header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
						FormBody.Builder builder = new FormBody.Builder();
						final String abTestsList = ExperimentManager.getExperimentIds();

						if (!MathUtil.isEmpty(abTestsList)) {
							// The ids come as one comma-separated string, for example "a,b" gives
							// ab_test=a and ab_test=b.
							String[] abtests = abTestsList.split(",");
							for (String id : abtests) {
								builder.add("ab_test", id);
							}
							request.method("POST", builder.build());
						}
					}

					// The pair holds the user agent and a flag for a modified default. Each case,
					// a modified default or a null agent, is logged as an unwanted performance
					// event.
					Pair<String, Boolean> userAgentPair = ViewUtil.getUserAgent(context);
					if (userAgentPair.second) {
						FlipboardUsageManager.logPerformanceType(UsageEvent.EventAction.unwanted, "defaultUserAgent_modified");
					}

					String userAgent = userAgentPair.first;
					if (userAgent != null) {
						// The User-Agent header is set only for a non-null agent; otherwise
						// OkHttp's own default applies.
						request.header("User-Agent", FlipboardUtils.buildUserAgent(userAgent));
					} else {
						FlipboardUsageManager.logPerformanceType(UsageEvent.EventAction.unwanted, "defaultUserAgent_null");
					}

					Response response = NetworkManager.instance.getHttpClient().newCall(request.build()).execute();
					attempt++;
					try {
						// server errors are retried twice, doubling the delay after each wait
						if (response.code() < 500 || response.code() >= 600 || attempt > 3) {
							if (response.code() != 200) {
								new StringBuilder("Unexpected response: ").append(response.message());
							} else if (parseResponse) {
								final InputStream inputStream = NetworkManager.instance.readResponseStream(response);
								JsonParser.parse(inputStream, FlintObject.class);
							}
							// Any status that is not retried ends the request here, after the
							// finally block closes the response.
							return;
						}

						try {
							log.warning("RETRY attempt %s after %s ms: %s", attempt, delay, url);
							// An interrupted sleep is logged and the loop still retries, so the
							// delay still doubles.
							Thread.sleep(delay);
							delay *= 2;
						} catch (Throwable ignored) {
							Log2.main.warning(ignored);
						}
					} finally {
						// Each attempt's response is closed before the next attempt or the return,
						// so no connection is held across retries.
						response.close();
					}
				}
			} catch (NetworkManager.NetworkException ex) {
				ex.getMessage();
			} catch (Exception e) {
				log.error(e);
				new StringBuilder("unexpected exception: ").append(e);
			}
		}
	}

	private final class SectionListsRequest extends BaseRequest {
		String path;
		SectionListCallback callback;
		String pageKey;

		SectionListsRequest(SectionManager account) {
			super(account);
		}

		public SectionListsRequest start(String path, String pageKey, SectionListCallback callback) {
			this.path = path;
			this.pageKey = pageKey;
			this.callback = callback;
			submit();
			return this;
		}

		@Override
		protected void execute() {
			// The config method name becomes the path, so "foo" gives "/foo" followed by the
			// user-id segment.
			String url = buildUrl("/" + path, account, "pageKey", pageKey);
			log.debug("flap.lists: url=%s", url);
			try {
				Response response = NetworkManager.instance.getHttpClient().newCall(
					NetworkManager.instance.createRequestBuilder()
						.url(url)
						.header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
						.build()
				).execute();

				if (response.code() != 200) {
					callback.onError("Unexpected response from flap: " + response.message());
				} else {
					SectionListResult result = JsonParser.parse(NetworkManager.instance.readResponseStream(response), SectionListResult.class);
					callback.onSuccess(result);
				}
			} catch (NetworkManager.NetworkException ex) {
				callback.onError(ex.getMessage());
			} catch (IOException e) {
				log.error(e);
				callback.onError("Unexpected exception: " + e);
			} finally {
				callback = null;
			}
		}
	}

	public final class ShareListsRequest extends BaseRequest {
		ConfigService service;
		SectionListCallback callback;
		String pageKey;

		ShareListsRequest(SectionManager account) {
			super(account);
		}

		public ShareListsRequest start(ConfigService service, SectionListCallback callback) {
			this.service = service;
			this.pageKey = null;
			this.callback = callback;
			submit();
			return this;
		}

		@Override
		protected void execute() {
			// pageKey is null from start, so only the first page of share lists is requested for
			// the service's id.
			String url = buildUrl("/v1/social/getMyShareLists", account, "service", service.id, "pageKey", pageKey);
			log.debug("flap.shareLists: url=%s", url);
			try {
				Response response = NetworkManager.instance.getHttpClient().newCall(
					NetworkManager.instance.createRequestBuilder()
						.url(url)
						.header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
						.build()
				).execute();

				if (response.code() == 200) {
					SectionListResult result = JsonParser.parse(NetworkManager.instance.readResponseStream(response), SectionListResult.class);
					callback.onSuccess(result);
				} else {
					callback.onError("Unexpected response from flap: " + response.message());
				}
			} catch (NetworkManager.NetworkException ex) {
				callback.onError(ex.getMessage());
			} catch (IOException e) {
				log.error(e);
				callback.onError("Unexpected exception: " + e);
			} finally {
				callback = null;
			}
		}
	}

	/**
	 * Callback for global search operations.
	 */
	public interface SearchCallback {
		/**
		 * Called with each result. Calls are made from background threads.
		 *
		 * @param query  the requested query
		 */
		void onSearchItem(String query, SearchResultItem result);

		/**
		 * Called after a single category of results is returned
		 *
		 * @param query   the requested query
		 * @param results the results for a single category
		 */
		void onCategoryResults(String query, List<SearchResultCategory> results);

		/**
		 * Called for TYPE_SEE_MORE searches, with the seeMore value that the request sent.
		 */
		void onCategoryResultsPage(String query, List<SearchResultCategory> results, String seeMoreUrl);

		/**
		 * Carries the request id given to the search; no onSearchFinished follows an error.
		 */
		void onSearchError(Throwable throwable, String query, long requestISearchCallback);

		/**
		 * Sent only after a result was handled without error, after all per-item or category
		 * calls.
		 */
		void onSearchFinished(String query, long requestISearchCallback);
	}

	/**
	 * Search modes compared by SearchRequest.execute; each value picks a categories parameter and
	 * a parse style.
	 */
	public final static class SearchType {
		protected SearchType() {
		}

		public static final int TYPE_DEFAULT = 1;
		public static final int TYPE_MEDIUM = 2;
		public static final int TYPE_MEDIUM2 = 3;
		public static final int TYPE_SEE_MORE = 4;
		private static final int[] VALUES = { TYPE_DEFAULT, TYPE_MEDIUM, TYPE_MEDIUM2, TYPE_SEE_MORE };
	}

	private abstract class StateRequest<T extends flipboard.model.FlapObjectResult> extends BaseRequest {
		protected Callback<T> callback;
		/**
		 * A negative revision is left out of the URL by the Boolean gate in execute.
		 */
		protected int revision;
		/**
		 * A non-null state turns the request into a putState POST; null makes it a getState.
		 */
		protected String state;
		protected String type;

		StateRequest(SectionManager account) {
			super(account);
		}

		/**
		 * Reads state; any state set earlier on this instance would still switch it to a put.
		 */
		public final StateRequest<T> start(String type, int revision, Callback<T> callback) {
			this.type = type;
			this.revision = revision;
			this.callback = callback;
			submit();
			return this;
		}

		public final StateRequest<T> startPut(String type, String state, int revision, Callback<T> callback) {
			this.type = type;
			this.callback = callback;
			this.state = state;
			this.revision = revision;
			submit();
			return this;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void execute() {
			// The endpoint name is built from the mode, giving "/v1/social/putState" or
			// "/v1/social/getState".
			boolean put = state != null;
			String url = buildUrl(String.format("/v1/social/%sState", put ? "put" : "get"),
				account,
				"type", type,
				revision >= 0, "revision", revision
			);
			log.debug("%s state('%s') url: %s", put ? "put" : "get", type, url);

			try {
				Request.Builder builder = NetworkManager.instance.createRequestBuilder()
						.url(url)
						.header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
				if (put) {
					// The body is compressed with UrlUtil.deflate, so the header tells the server
					// to inflate it before reading the form data.
					builder.header("Content-Encoding", "deflate");
					String encodedState;
					try {
						encodedState = UrlUtil.encode(state);
					} catch (OutOfMemoryError e) {
						FlipboardUsageManager.logPerformanceType(UsageEvent.EventAction.unwanted, "out_of_memory_during_putState");
						ImageManager.INSTANCE.shutdown();
						encodedState = UrlUtil.encode(state);
					}

					// The form body is "data=" plus the encoded state, converted to bytes with the
					// platform default charset before compression.
					byte[] postString = ("data=" + encodedState).getBytes();
					byte[] compressedPostString = UrlUtil.deflate(postString);
					builder.method("POST", RequestBody.create(MediaType.parse("application/x-www-form-urlencoded;charset=UTF-8"),
						compressedPostString));
				}

				Response response = NetworkManager.instance.getHttpClient().newCall(
					builder.build()
				).execute();

				// The body stream is opened before the status check and closed in the inner
				// finally, on both the success and the error path.
				InputStream responseStream = NetworkManager.instance.readResponseStream(response);
				try {
					if (response.code() == 200) {
						FlapObjectResult result = parse(responseStream);
						if (result != null) {
							// The unchecked cast holds because each subclass's parse returns T.
							callback.onSuccess((T) result);
						} else {
							callback.onError("null result from flap");
						}
					} else {
						callback.onError("Unexpected response from flap: " + response.message());
					}
				} finally {
					responseStream.close();
				}
			} catch (NetworkManager.NetworkException ex) {
				callback.onError(ex.getMessage());
			} catch (IOException e) {
				log.error(e);
				callback.onError("unexpected exception: " + e);
			} finally {
				callback = null;
			}
		}

		protected abstract T parse(InputStream input);
	}

	private final class UserStateRequest extends StateRequest<UserState> {
		UserStateRequest(SectionManager account) {
			super(account);
		}

		/**
		 * Fetches the "user" state, sending the revision only when it is zero or greater.
		 */
		public StateRequest<UserState> getStateByRevision(int revision, Callback<UserState> callback) {
			return super.start("user", revision, callback);
		}

		public StateRequest<UserState> putState(UserState userState, Callback<UserState> callback) {
			// The state is sent as the toString of its data together with the revision the
			// UserState carries.
			return super.startPut("user", userState.state.data.toString(), userState.getRevision(), callback);
		}

		@Override
		protected UserState parse(InputStream input) {
			return JsonParser.parse(input, UserState.class);
		}
	}

	private final class SearchRequest extends BaseRequest {
		SearchCallback callback;
		String query;
		int category;
		long requestId;
		String seeMore;

		SearchRequest(SectionManager account) {
			super(account);
		}

		@Override
		protected void execute() {
			// Set for the two modes that parse one whole SearchResultStream; the flag stays false
			// for the item-by-item mode.
			boolean stream = false;
			String requestUrl;
			// TYPE_MEDIUM asks for categories=medium; MEDIUM2 and SEE_MORE ask for medium2 with
			// nostream=true; any other category sends only the query.
			if (category == SearchType.TYPE_MEDIUM) {
				requestUrl = buildUrl("/v1/social/sectionSearch", account,
						  "q", query,
						  "categories", "medium"
				);
			} else if (category == SearchType.TYPE_MEDIUM2) {
				stream = true;
				requestUrl = buildUrl("/v1/social/sectionSearch", account,
						  "q", query,
						  "categories", "medium2",
						  "nostream", "true"
				);
			} else if (category == SearchType.TYPE_SEE_MORE) {
				stream = true;
				requestUrl = buildUrl("/v1/social/sectionSearch", account,
						  "q", query,
						  "categories", "medium2",
						  "nostream", "true",
						  "see_more", seeMore
				);
			} else {
				requestUrl = buildUrl("/v1/social/sectionSearch", account,
						  "q", query
				);
			}

			log.debug("Flap search: url=%s", requestUrl);
			try {
				Response response = NetworkManager.instance.getHttpClient().newCall(
					NetworkManager.instance.createRequestBuilder()
						.url(requestUrl)
						.header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
						.build()
				).execute();
				if (response.code() == 200) {
					if (!stream) {
						InputStream inputStream = NetworkManager.instance.readResponseStream(response);
						// Parses the body lazily, so onSearchItem can run for each result as soon
						// as it is read; the iterator is closed in finally, even after an
						// exception.
						JsonIterator jsonIterator = JsonParser.parseIterator(inputStream, SearchResultItem.class);
						try {
							while (jsonIterator.hasNext()) {
								SearchResultItem result = (SearchResultItem) jsonIterator.next();
								// Results that are null or have no category are skipped without a
								// call.
								if (result != null && result.category != null) {
									try {
										// An exception thrown by the callback is logged and the
										// loop continues with the next result.
										callback.onSearchItem(query, result);
									} catch (Throwable e) {
										Log2.main.error("error in flap notify: %3E", e);
									}
								}
							}
						} finally {
							jsonIterator.close();
						}
					}
					else {
						InputStream responseInputStream = NetworkManager.instance.readResponseStream(response);
						SearchResultStream result = JsonParser.parse(responseInputStream, SearchResultStream.class);
						if (result != null) {
							List<SearchResultCategory> results = result.stream;
							// Only MEDIUM2 and SEE_MORE reach this branch; each goes to its own
							// callback.
							if (category == SearchType.TYPE_MEDIUM2) {
								log.debug("search category results size: " + results.size(), new Object[0]);
								callback.onCategoryResults(query, results);
							} else if (category == SearchType.TYPE_SEE_MORE) {
								callback.onCategoryResultsPage(query, results, seeMore);
							}
						}
						else {
							// An unparseable body ends the search with an error, and
							// onSearchFinished is not called.
							callback.onSearchError(new IOException("Error parsing response"), query, requestId);
							return;
						}
					}
				}
				else {
					callback.onSearchError(new IOException("Unexpected response from flap: " + response.message()), query, requestId);
					return;
				}
				// Reached only after a 200 answer was handled without returning early.
				callback.onSearchFinished(query, requestId);
			} catch (IOException e1) {
				callback.onSearchError(e1,query,requestId);
			} finally {
				callback = null;
			}
		}
	}

	private final class LoginWithTokenRequest extends BaseRequest {
		Callback<UserInfo> callback;
		private String service;
		private String accessToken;
		private String apiServerUrl;
		private String path;

		LoginWithTokenRequest(SectionManager account) {
			super(account);
		}

		public LoginWithTokenRequest start(String service, String serviceToken, String path, Callback<UserInfo> callback) {
			log.debug("Attempt login with service \"%s\"", service);
			this.service = service;
			this.accessToken = serviceToken;
			this.callback = callback;
			// apiServerUrl is set only here and is always null, so appendParams leaves
			// api_server_url out of the URL.
			this.apiServerUrl = null;
			this.path = path;

			submit();
			return this;
		}

		@Override
		protected void execute() {

			String requestUrl = buildUrl(path, account, "service", service,
					      "access_token", accessToken, "api_server_url", apiServerUrl);
			// Only the path is logged, which keeps access_token out of the log.
			log.debug("Flap LoginOrCreateRequestWithServiceWithTokenRequest: %s", requestUrl.split("\\?", 2)[0]);

			try {
				Response response = NetworkManager.instance.getHttpClient().newCall(
					NetworkManager.instance.createRequestBuilder()
						.url(requestUrl)
						.header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
						.build()
				).execute();

				if (response.code() != 200) {
					// The message here is only the status code as text, for example "401", unlike
					// the other requests.
					callback.onError(Integer.toString(response.code()));
				} else {
					UserInfo userInfo = JsonParser.parse(NetworkManager.instance.readResponseStream(response), UserInfo.class);
					if (userInfo != null) {
						// As in UserInfoRequest, server experiments are stored before the callback
						// runs.
						ExperimentManager.setServerExperiments(userInfo.experiments);
						callback.onSuccess(userInfo);
					} else {
						callback.onError("Unexpected null response from flap");
					}
				}
			} catch (NetworkManager.NetworkException ex) {
				callback.onError(ex.getMessage());
			} catch (IOException e) {
				log.error(e);
				callback.onError("unexpected exception: " + e);
			} finally {
				callback = null;
			}
		}
	}

	public final class MarkReadRequest extends BaseRequest {
		Collection<FeedItem> items;
		Callback<Map<String, Object>> callback;
		String sectionId;
		String service;
		String action;

		public MarkReadRequest(SectionManager account) {
			super(account);
		}

		public void markRead(String sectionId, String service, Collection<FeedItem> items,
				     Callback<Map<String, Object>> callback) {
			this.action = "read";
			this.sectionId = sectionId;
			this.service = service;
			this.items = items;
			this.callback = callback;
			submit();
		}

		/**
		 * service is not set here, so a new instance sends no service parameter, and one reused
		 * after markRead sends the old value.
		 */
		public void markUnread(String sectionId, Collection<FeedItem> items,
				       Callback<Map<String, Object>> callback) {
			this.action = "unread";
			this.sectionId = sectionId;
			this.items = items;
			this.callback = callback;
			submit();
		}

		@Override
		protected void execute() {

			// action picks the endpoint: "/v1/social/read" or "/v1/social/unread".
			String url = buildUrl("/v1/social/" + action, account,
					      "sectionid", sectionId, "service", service);

			// Item ids go in a form body, not in the URL; two items give "oid=a&oid=b".
			StringBuilder postString = new StringBuilder();
			if (items != null) {
				for (FeedItem item : items) {
					if (postString.length() > 0) {
						postString.append("&");
					}

					postString.append("oid=").append(UrlUtil.encode(item.getId()));
				}
			}

			final String postStringStr = postString.toString();
			// Logs the body as if it were a query, but it is sent as the POST body.
			log.debug("flap.%s: url=%s?%s", action, url, postStringStr);
			try {
				Response response = NetworkManager.instance.getHttpClient().newCall(
					NetworkManager.instance.createRequestBuilder()
						.url(url)
						.method("POST", RequestBody.create(MediaType.parse("application/x-www-form-urlencoded;charset=UTF-8"),
									postStringStr.getBytes()))
						.build()
				).execute();

				if (response.code() == 200) {
					Map<String, Object> result = JsonParser.parse(NetworkManager.instance.readResponseStream(response), Map.class);
					if (result != null) {
						if (MathUtil.getBoolean(result, "success", false)) {
							callback.onSuccess(result);
						} else {
							callback.onError(MathUtil.getString(result, "errormessage"));
						}
					} else {
						callback.onError("Unexpected null response from flap");
					}
				} else {
					callback.onError("Unexpected response from flap: " + response.message());
				}
			} catch (IOException e) {
				callback.onError(e.getMessage());
			} finally {
				callback = null;
			}
		}
	}

	/**
	 * Endpoints of the follow lists.
	 */
	public static enum FollowListType {
		/**
		 * Each constant carries the endpoint path that FollowListRequest.execute passes to
		 * buildUrl.
		 */
		FOLLOWERS("/v1/social/followers"),
		FOLLOWING("/v1/social/follows"),
		SUGGESTED_FOLLOWERS("/v1/social/suggestedFollows"),
		SUGGESTED_FOLLOWERS_FROM_EMAIL("/v1/social/suggestedFollowsFromEmail");

		public String endpoint;

		FollowListType(String endpoint) {
			this.endpoint = endpoint;
		}
	}

	public final class FollowListRequest extends BaseRequest {
		public Callback<Map<String, Object>> callback;
		public FollowListType type;
		public String pageKey;
		public List<String> users;
		/**
		 * The default service is "flipboard"; callers may replace it before submit.
		 */
		public String service = "flipboard";
		public String serviceUserId;
		public boolean showStaffPicks;
		/** Only users of this app (no other service's), as the list of the "flipboard" service asks. */
		public boolean flipboardOnly;

		public FollowListRequest(SectionManager account) {
			super(account);
		}

		@Override
		protected void execute() {
			ArrayList<String> emails = null;
			if (users != null) {
				emails = new ArrayList<String>();
				// Each address is lower-cased, suffixed with "friend" and hashed before it is
				// sent, so the server receives hashes rather than addresses.
				for (String user : users) { //normalize emails
					emails.add(MathUtil.hash(user.toLowerCase() + "friend"));
				}
			}

			// type must be set, because its endpoint is read here. The two booleans sit in value
			// position, so they are sent as "true" or "false" rather than acting as gates.
			String url = buildUrl(type.endpoint, account,
					      "pageKey", pageKey, "service", service,
					      "serviceUserid", serviceUserId, "email", emails, "showStaffPicks", showStaffPicks, "flipboardOnly", flipboardOnly);

			log.debug("flap.followList: url=%s", url);

			// Reuses the shared Map-result handling; this request does not null its callback
			// afterwards.
			performRequest(callback, url);
		}
	}

	private final class LoginRequest extends UserInfoRequest {
		public String username, password;
		public boolean forgetCurrentAccount;

		public LoginRequest(SectionManager account) {
			super(account);
		}

		@Override
		protected String getUrl() {
			// The Boolean gate adds "forgetCurrentAccount=true" only when the flag is set;
			// otherwise the parameter is left out.
			return buildUrl("/v1/flipboard/login", account,
						"username", username, "password", password,
						forgetCurrentAccount, "forgetCurrentAccount", true);

		}
	}

	private final class RemoveServiceRequest extends BaseRequest {
		String service;
		Callback<Map<String, Object>> callback;

		RemoveServiceRequest(SectionManager account) {
			super(account);
		}

		@Override
		protected void execute() {
			String url = buildUrl("/v1/flipboard/removeService", account, "service", service);
			log.debug("Flap removeService: %s", url);
			try {
				Response response = NetworkManager.instance.getHttpClient().newCall(
					NetworkManager.instance.createRequestBuilder()
						.url(url)
						.header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
						.build()
				).execute();

				// A null callback, as sent by removeService, skips all result handling but still
				// sends the request.
				if (callback != null) {
					if (response.code() == 200) {
						Map<String, Object> result = JsonParser.parse(NetworkManager.instance.readResponseStream(response), Map.class);
						if (result != null) {
							if (MathUtil.getBoolean(result, "success", false)) {
								callback.onSuccess(result);
							} else {
								callback.onError(MathUtil.getString(result, "errormessage"));
							}
						} else {
							callback.onError("Unexpected null response from flap");
						}
					} else {
						callback.onError("Unexpected response from flap: " + response.message());
					}
				}
			} catch (NetworkManager.NetworkException ex) {
				if (callback != null) {
					callback.onError(ex.getMessage());
				}
			} catch (IOException e) {
				log.error(e);
				if (callback != null) {
					callback.onError("unexpected exception: " + e);
				}
			} finally {
				callback = null;
			}
		}
	}

	private final class XauthLoginRequest extends UserInfoRequest {
		ConfigService config;

		public String username, password;

		public XauthLoginRequest(SectionManager account, ConfigService config) {
			super(account);
			this.config = config;
		}

		@Override
		protected String getUrl() {
			String endPoint = null;
			String endPointUsername = null;
			// The username parameter's name comes from the config when given, and is encoded here
			// because appendParams does not encode keys; otherwise it is "username".
			if (config.authenticationUserNameKey != null) {
				endPointUsername = UrlUtil.encode(config.authenticationUserNameKey);
			} else {
				endPointUsername = "username";
			}
			// A config endpoint replaces the default path and omits loginService; for example,
			// endpoint "x" gives "/x/<uid>?…".
			if (config.authenticationEndPoint != null) {
				/* The config names the endpoint to use and, optionally, the
				 * parameter for the username.
				 */
				endPoint = "/" + UrlUtil.encode(config.authenticationEndPoint);
				return buildUrl(endPoint, account, endPointUsername, username, "password", password);
			} else {
				// The default xauth endpoint tells the server which service to log in to through
				// loginService.
				endPoint = "/v1/users/xauthLogin";
				return buildUrl(endPoint, account, endPointUsername, username, "password", password,
						"loginService", config.id);
			}
		}
	}

	public final class UpdateProfileRequest extends UserInfoRequest {
		public String realName, image, description, username;

		public UpdateProfileRequest(SectionManager account) {
			super(account);
		}

		@Override
		protected String getUrl() {
			// Null profile fields are left out by appendParams, so only the fields that were set
			// are changed.
			return buildUrl("/v1/flipboard/updateAccountProfile", account, "realName", realName,
					"image", image, "description", description, "username", username);
		}
	}

	/**
	 * Share an item.
	 */
	public final class ShareItemRequest extends BaseRequest {
		final FeedItem item;
		Callback<Map<String, Object>> callback;

		public ShareItemRequest(SectionManager account, FeedItem item) {
			super(account);
			this.item = item;
		}

		public ShareItemRequest start(Callback<Map<String, Object>> callback) {
			this.callback = callback;
			submit();
			return this;
		}

		@Override
		protected void execute() {
			String url = buildUrl("/v1/social/share", account,
				"oid", item.getSocialId(), "service", item.getService());
			log.debug("flap.share: url=%s", url);
			try {
				Response response = NetworkManager.instance.getHttpClient().newCall(
					NetworkManager.instance.createRequestBuilder()
						.url(url)
						.header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
						.build()
				).execute();

				if (response.code() == 200) {
					Map<String, Object> result = JsonParser.parse(NetworkManager.instance.readResponseStream(response), Map.class);
					if (result != null) {
						if (MathUtil.getBoolean(result, "success", false)) {
							// Ad share metrics are tracked only for a successful share of an item
							// that has ad metric values, before the callback runs.
							AdMetricValues adMetricValues = item.getAdMetricValues();
							if (adMetricValues != null) {
								AdMetrics.track(adMetricValues.share, null, false);
							}
							callback.onSuccess(result);
						} else {
							callback.onError(MathUtil.getString(result, "errormessage"));
						}
					} else {
						callback.onError("Unexpected null response from flap");
					}
				} else {
					callback.onError("Unexpected response from flap: " + response.message());
				}
			} catch (NetworkManager.NetworkException ex) {
				callback.onError(ex.getMessage());
			} catch (IOException e) {
				log.error(e);
				callback.onError("unexpected exception: " + e);
			} finally {
				callback = null;
			}
		}
	}

	private final class UploadImageRequest extends BaseRequest {
		Callback<Map<String, Object>> callback;
		private byte[] imageData;
		private String mimeType;

		public UploadImageRequest(SectionManager account) {
			super(account);
		}

		public UploadImageRequest start(byte[] imageData, String mimeType, Callback<Map<String, Object>> callback) {
			log.debug("Upload image with mimetype %s ", mimeType);
			this.imageData = imageData;
			this.mimeType = mimeType;
			this.callback = callback;
			submit();
			return this;
		}

		@Override
		protected void execute() {
			// The image bytes are the POST body, with the given MIME type as the media type; the
			// URL sets type=Avatar.
			String url = buildUrl("/v1/flipboard/uploadImage", account, "type", "Avatar");
			log.debug("upload image: url=%s", url);
			try {
				Response response = NetworkManager.instance.getHttpClient().newCall(
					NetworkManager.instance.createRequestBuilder()
						.url(url)
						.method("POST", RequestBody.create(MediaType.parse(mimeType), imageData))
						.build()
				).execute();

				if (response.code() != 200) {
					callback.onError("Unexpected response from flap: " + response.message());
				} else {
					Map<String, Object> result = JsonParser.parse(NetworkManager.instance.readResponseStream(response), Map.class);
					if (result != null) {
						if (MathUtil.getBoolean(result, "success", false)) {
							callback.onSuccess(result);
						} else {
							callback.onError(MathUtil.getString(result, "errormessage"));
						}
					} else {
						callback.onError("Unexpected null response from flap");
					}
				}
			} catch (NetworkManager.NetworkException ex) {
				callback.onError(ex.getMessage());
			} catch (IOException e) {
				log.error(e);
				callback.onError("unexpected exception: " + e);
			} finally {
				callback = null;
			}
		}
	}

	/**
	 * Request the source magazine url of a url.
	 */
	private final class SourceMagazineUrlRequest extends BaseRequest {
		Callback<Map<String, Object>> callback;
		private String sourceUrl = null;

		public SourceMagazineUrlRequest(SectionManager account) {
			super(account);
		}

		public SourceMagazineUrlRequest start(String sourceUrl, Callback<Map<String, Object>> callback) {
			log.debug("Constructor request sourceMagazineURL for %s", sourceUrl);
			this.sourceUrl = sourceUrl;
			this.callback = callback;
			submit();
			return this;
		}

		@Override
		protected void execute() {
			String url = buildUrl("/v1/users/sourceMagazineURL", account,
				"url", sourceUrl);
			log.debug("request sourceMagazinURL url: flapurl=%s", url);
			try {
				Response response = NetworkManager.instance.getHttpClient().newCall(
					NetworkManager.instance.createRequestBuilder()
						.url(url)
						.method("GET", null)
						.build()
				).execute();

				if (response.code() != 200) {
					callback.onError("Unexpected response from flap: " + response.message());
				} else {
					Map<String, Object> result = JsonParser.parse(NetworkManager.instance.readResponseStream(response), Map.class);
					if (result != null) {
						if (MathUtil.getBoolean(result, "success", false)) {
							callback.onSuccess(result);
						} else {
							callback.onError(MathUtil.getString(result, "errormessage"));
						}
					} else {
						callback.onError("Unexpected null response from flap");
					}
				}
			} catch (NetworkManager.NetworkException ex) {
				// Unlike most requests, this one reports a NetworkException with an "unexpected
				// exception:" prefix and the exception's text.
				callback.onError("unexpected exception: " + ex);
			} catch (IOException e) {
				log.error(e);
				callback.onError("unexpected exception: " + e);
			} finally {
				callback = null;
			}
		}
	}

	/**
	 * Like or unlike an item
	 */
	public final class LikeRequest extends BaseRequest {
		final FeedItem item;
		ComposeCallback callback;
		boolean isLike;
		private Bundle extras;

		public LikeRequest(SectionManager account, FeedItem item) {
			super(account);
			this.item = item;
		}

		public LikeRequest start(boolean isLike, Bundle extras, ComposeCallback callback) {
			this.isLike = isLike;
			this.callback = callback;
			this.extras = extras;
			submit();
			return this;
		}

		@Override
		protected void execute() {
			String action = isLike ? "like" : "unlike";
			String url = buildUrl("/v1/social/" + action, account,
				"oid", item.getItemActivityId());
			// Extras are added after buildUrl, with keys and values both encoded. Values are read
			// with getString, so non-string extras come through as null.
			if (extras != null) {
				for (String key : extras.keySet()) {
					url += "&" + UrlUtil.encode(key) + "=" + UrlUtil.encode(extras.getString(key));
				}
			}
			log.debug("flap.%s: url=%s", action, url);
			try {
				Response response = NetworkManager.instance.getHttpClient().newCall(
					NetworkManager.instance.createRequestBuilder()
						.url(url)
						.header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
						.build()
				).execute();

				if (response.code() == 200) {
					Map<String, Object> result = JsonParser.parse(NetworkManager.instance.readResponseStream(response), Map.class);
					if (result != null) {
						if (MathUtil.getBoolean(result, "success", false)) {
							callback.onSuccess(result);
						} else {
							String resultAction = MathUtil.getString(result, "action");
							String errorMessage = MathUtil.getString(result, "errormessage");
							// A failure with no errormessage calls neither onError nor
							// showReloginDialog.
							if (errorMessage != null) {
								// An answer with action "relogin" asks the user to log in to the
								// named service again instead of reporting an error.
								if ((resultAction != null) && resultAction.equals("relogin")) {
									callback.showReloginDialog(MathUtil.getString(result, "service"), errorMessage);
								} else {
									callback.onError(MathUtil.getString(result, "errormessage"));
								}
							}
						}
					} else {
						callback.onError("Unexpected null response from flap");
					}
				} else {
					callback.onError("Unexpected response from flap: " + response.message());
				}
			} catch (NetworkManager.NetworkException ex) {
				callback.onError(ex.getMessage());
			} catch (IOException e) {
				log.error(e);
				callback.onError("unexpected exception: " + e);
			} finally {
				callback = null;
			}
		}
	}

	/**
	 * Save an item to a service
	 */
	public final class SaveItemRequest extends BaseRequest {
		Callback<Map<String, Object>> callback;
		FeedItem item;
		String service;

		public SaveItemRequest(SectionManager account) {
			super(account);
		}

		public SaveItemRequest start(String service, FeedItem item, Callback<Map<String, Object>> callback) {
			this.service = service;
			this.item = item;
			this.callback = callback;
			submit();
			return this;
		}

		@Override
		protected void execute() {
			// Item fields become parameters; a null title or source URL is left out.
			String url = buildUrl("/v1/social/save", account,
						      "url", item.getSourceURL(),
						      "service", service,
						      "title", item.getTitle(),
						      "oid", item.getId()
					);

			log.debug("flap.save: service=%s url=%s", service, url);
			try {
				Response response = NetworkManager.instance.getHttpClient().newCall(
					NetworkManager.instance.createRequestBuilder()
						.url(url)
						.header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
						.build()
				).execute();

				if (response.code() != 200) {
					callback.onError("Unexpected response from flap: " + response.message());
				} else {
					Map<String, Object> result = JsonParser.parse(NetworkManager.instance.readResponseStream(response), Map.class);

					if (result != null) {
						if (MathUtil.getBoolean(result, "success", false)) {
							callback.onSuccess(result);
						} else {
							callback.onError(MathUtil.getString(result, "errormessage"));
						}
					} else {
						callback.onError("Unexpected null response from flap");
					}
				}
			} catch (NetworkManager.NetworkException ex) {
				callback.onError(ex.getMessage());
			} catch (IOException e) {
				log.error(e);
				callback.onError("unexpected exception: " + e);
			} finally {
				callback = null;
			}
		}
	}

	/**
	 * Request the activity for items
	 */
	final class ActivityRequest extends BaseRequest {
		List<String> itemIds;
		CommentaryCallback callback;

		ActivityRequest(SectionManager account) {
			super(account);
		}

		public ActivityRequest start(List<String> itemIds, CommentaryCallback callback) {
			this.itemIds = itemIds;
			this.callback = callback;
			submit();
			return this;
		}

		@Override
		protected void execute() {
			// Same item-id parameters as commentary, but on the activity endpoint; a null parse
			// result is reported as an error.
			final String url = buildUrl("/v1/social/activity", account, "oid", itemIds);
			log.debug("flap.activity: url=%s", url);
			try {
				Response response = NetworkManager.instance.getHttpClient().newCall(
					NetworkManager.instance.createRequestBuilder()
						.url(url)
						.header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
						.build()
				).execute();

				if (response.code() != 200) {
					callback.onError("Unexpected response from flap: " + response.message());
				} else {
					CommentaryResult result = JsonParser.parse(NetworkManager.instance.readResponseStream(response), CommentaryResult.class);
					if (result != null) {
						callback.onSuccess(result);
					} else {
						callback.onError("CommentaryResult is null");
					}
				}
			} catch (NetworkManager.NetworkException ex) {
				callback.onError(ex.getMessage());
			} catch (IOException e) {
				log.error(e);
				callback.onError("Unexpected exception: " + e);
			} finally {
				callback = null;
			}
		}
	}

	private final class ApiTokenRequest extends BaseRequest {
		Callback<Map<String, Object>> callback;
		String clientId;

		ApiTokenRequest(SectionManager account) {
			super(account);
		}

		public ApiTokenRequest start(String clientId, Callback<Map<String, Object>> callback) {
			log.debug("requesting api token");
			this.clientId = clientId;
			this.callback = callback;
			submit();
			return this;
		}

		@Override
		protected void execute() {
			String url = buildUrl("/v1/users/getApiToken", account, "client_id", clientId);
			log.debug("flap.geAPIToken: url=%s", url);
			// Shares performRequest's handling: success needs HTTP 200 and a true "success" field.
			performRequest(callback, url);
		}
	}

	public final class TokenConverter extends BaseRequest {
		Callback<Map<String, Object>> callback;
		private String token;

		public TokenConverter(SectionManager account) {
			super(account);
		}

		public TokenConverter convertToken(String token, Callback<Map<String, Object>> callback) {
			log.debug("converting oauth token");
			this.token = token;
			this.callback = callback;
			submit();
			return this;
		}

		@Override
		protected void execute() {
			String url = buildUrl("/v1/users/convertToken", account, "token", token);
			// Logs only the path, so the token in the query stays out of the log.
			log.debug("flap.convertToken: url=%s", url.split("\\?", 2)[0]);
			performRequest(callback, url);
		}
	}

	public final class CreateMagazineRequest extends BaseRequest {
		Callback<Map<String, Object>> callback;
		private String title;
		private String description;
		private Section.MagazineVisibility visibility;
		private String category;
		private String link;

		public CreateMagazineRequest(SectionManager account) {
			super(account);
		}

		public CreateMagazineRequest start(String title, Section.MagazineVisibility visibility, String link, Callback<Map<String, Object>> callback) {
			String description = null;
			log.debug("Create magazine with title \"%s\", description \"%s\" and visibility \"%s\"", title, description, visibility);

			this.title = title;
			// description and category are always null here, so appendParams leaves them out of
			// the create call.
			this.description = null;
			this.visibility = visibility;
			this.callback = callback;
			this.category = null;
			this.link = link;

			submit();
			return this;
		}

		@Override
		protected void execute() {
			// visibility is sent through its toString, for example the enum constant's name.
			final String url = buildUrl("/v1/curator/createMagazine", account,
				"magazineVisibility", visibility,
				"title", title,
				"description", description,
				"magazineCategory", category,
				"link", link
			);
			log.debug("flap.createMagazine: url=%s", url);
			performRequest(callback, url);
		}
	}

	public final class DeleteMagazineRequest extends BaseRequest {
		Callback<Map<String, Object>> callback;
		private String magazineId;

		public DeleteMagazineRequest(SectionManager account) {
			super(account);
		}

		public DeleteMagazineRequest delete(String magazineId, Callback<Map<String, Object>> callback) {
			log.debug("deleting magazine %s", magazineId);
			this.magazineId = magazineId;
			this.callback = callback;
			submit();
			return this;
		}

		@Override
		protected void execute() {
			// The magazine id goes in "target", matching the other curator calls.
			final String url = buildUrl("/v1/curator/destroyMagazine", account,
				"target", magazineId
			);
			log.debug("flap.deleteMagazine: url=%s", url);
			performRequest(callback, url);
		}
	}

	private final class EditMagazineRequest extends BaseRequest {
		Callback<Map<String, Object>> callback;
		private String magazineId;
		private Section.MagazineVisibility visibility;
		private String title;
		private String description;
		private String category;
		private boolean contributorsCanInvite;

		EditMagazineRequest(SectionManager account) {
			super(account);
		}

		public EditMagazineRequest start(String magazineId, Section.MagazineVisibility visibility, String title, String description, String category, boolean contributorsCanInvite, Callback<Map<String, Object>> callback) {
			log.debug("Editing magazine %s, title: %s, description: %s, visibility: %s, category %s", magazineId, title, description, visibility, category);
			this.magazineId = magazineId;
			this.visibility = visibility;
			this.title = title;
			this.description = description;
			this.callback = callback;
			this.category = category;
			this.contributorsCanInvite = contributorsCanInvite;

			submit();
			return this;
		}

		@Override
		protected void execute() {
			// Keys and values are sent as parallel lists that pair up by order. The gate before
			// "description" and its value uses description != null, and the gate before
			// "magazineCategory" and its value uses category != null. With a null description,
			// both its key and its value are dropped, so the remaining pairs stay aligned.
			final String requestUrl = buildUrl("/v1/curator/editMagazine", account,
				"target", magazineId,
				"key", "magazineVisibility",
				"key", "title", description != null,
				"key", "description", category != null,
				"key", "magazineCategory",
				"key", "magazineContributorsCanInviteOthers",
				"value", visibility,
				"value", title, description != null,
				"value", description, category != null,
				"value", category,
				"value", contributorsCanInvite);

			log.debug("flap.editMagazine: url=%s", requestUrl);
			performRequest(callback, requestUrl);
		}
	}

	private final class SetMagazineCoverRequest extends BaseRequest {
		Callback<Map<String, Object>> callback;
		private String magazineId;
		private FeedItem item;

		SetMagazineCoverRequest(SectionManager account) {
			super(account);
		}

		public SetMagazineCoverRequest start(String magazineId, FeedItem item, Callback<Map<String, Object>> callback) {
			if (item != null && item.getTitle() != null) {
				log.debug("promoting item %s to cover of magazine %s", item.getTitle(), magazineId);
			}
			this.magazineId = magazineId;
			this.item = item;
			this.callback = callback;

			submit();
			return this;
		}

		@Override
		protected void execute() {
			final String requestUrl;
			if (item == null) {
				// With no item, coverItemId is sent with an empty value.
				requestUrl = buildUrl("/v1/curator/editMagazine", account,
					"target", magazineId,
					"key", "coverItemId",
					"value", "");
			} else {
				String imageUrl = item.getImageUrl();
				// coverItemId and the item id are always sent. imageURL and its value are added as
				// a matching pair only when the item has an image URL, so for example
				// "&key=coverItemId&key=imageURL&value=<id>&value=<url>".
				requestUrl = buildUrl("/v1/curator/editMagazine", account,
					"target", magazineId,
					"key", "coverItemId", imageUrl != null,
					"key", "imageURL",
					"value", item.getId(), imageUrl != null,
					"value", imageUrl);
			}

			log.debug("flap.editMagazine: url=%s", requestUrl);
			performRequest(callback, requestUrl);
		}
	}

	private final class RemoveContributorRequest extends BaseRequest {
		Callback<Map<String, Object>> callback;
		private String magazineId;
		private String contributorId;

		RemoveContributorRequest(SectionManager account) {
			super(account);
		}

		public RemoveContributorRequest start(String magazineId, String contributorId, Callback<Map<String, Object>> callback) {
			log.debug("remove contributor %s from %s", contributorId, magazineId);
			this.magazineId = magazineId;
			this.callback = callback;
			this.contributorId = contributorId;

			submit();
			return this;
		}

		@Override
		protected void execute() {
			// The magazine goes in "target" and the contributor in "contributorid".
			String requestUrl = buildUrl("/v1/curator/removeContributor", account, "target", magazineId, "contributorid", contributorId);

			log.debug("flap.removeContributor: url=%s", requestUrl);
			performRequest(callback, requestUrl);
		}
	}

	public final class RemoveMagazineItemRequest extends BaseRequest {
		private String magazineId;
		private String itemId;
		private String itemUrl;
		Callback<Map<String, Object>> callback;

		public RemoveMagazineItemRequest(SectionManager account) {
			super(account);
		}

		public RemoveMagazineItemRequest start(String magazineId, FeedItem item, Callback<Map<String, Object>> callback) {
			// item must be non-null, because its title, id and source URL are read here rather
			// than in execute.
			log.debug("Removin item %s from magazine %s", item.getTitle(), magazineId);

			this.magazineId = magazineId;
			this.itemId = item.getId();
			this.itemUrl = item.getSourceURL();
			this.callback = callback;

			submit();
			return this;
		}

		@Override
		protected void execute() {
			// The item is identified by both its source URL and its id, and the magazine by
			// "target".
			String requestUrl = buildUrl("/v1/social/destroy", account,
				"url", itemUrl,
				"oid", itemId,
				"target", magazineId);

			log.debug("flap.removeItemFromMagazine: url=%s", requestUrl);
			performRequest(callback, requestUrl);
		}
	}
}
