package flipboard.service;

import android.net.Uri;
import android.support.v4.util.ArrayMap;

import flipboard.experiments.ExperimentManager;
import flipboard.io.MessageBus;
import flipboard.io.NetworkManager;
import flipboard.io.RequestLog;
import flipboard.json.JsonParser;
import flipboard.model.UserState;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import rx.functions.Func1;

/**
 * Maps a created issue to the upload of its diagnostic attachments, building one request body per
 * part; parts that do not apply are passed to attachments() as null.
 */
public final class JiraClient$2 implements Func1 {
    final JiraClient.Issue val$issue;
    final Uri val$uri;

    public JiraClient$2(JiraClient.Issue issue, Uri uri) {
        this.val$issue = issue;
        this.val$uri = uri;
    }

    @Override
    public final Object call(Object obj) {
        JiraClient.IssueResponse issueResponse = (JiraClient.IssueResponse) obj;
        RequestBody sectionJson = null;
        String sectionIdentifier = this.val$issue.fields.getFeedId();
        // Section state is attached only when the issue names a feed id and the user still has
        // that section; otherwise sectionJson stays null.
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
        RequestBody item = null;
        // Item data is sent as it is, without re-serializing, and only when the issue carries it.
        if (this.val$issue.itemData != null) {
            item = RequestBody.create(MediaType.parse("text/json"), this.val$issue.itemData);
        }
        UserState state = FlipboardManager.instance.getUser().userState();
        RequestBody stateRequestBody = RequestBody.create(MediaType.parse("text/json"), state.toString());
        RequestBody messagebusJson = RequestBody.create(MediaType.parse("text/json"), JsonParser.toJson(MessageBus.INSTANCE.getUserDataMap()));
        RequestBody requestLogJson = null;
        // Copies the log so that the slice below is taken from a snapshot and not from the live
        // list.
        List logEntries = new ArrayList(RequestLog.getEntries());
        if (!logEntries.isEmpty()) {
            // only the most recent 200 log entries are attached
            List slice;
            // For example, with 350 entries this takes subList(150, 350), the last 200.
            if (logEntries.size() > 200) {
                slice = logEntries.subList(logEntries.size() - 200, logEntries.size());
            } else {
                slice = logEntries;
            }
            requestLogJson = RequestBody.create(MediaType.parse("text/json"), JsonParser.toJson(slice));
        }
        RequestBody screenshot = null;
        // A screenshot is attached only when a uri was given; the file is read from the uri's
        // path.
        if (this.val$uri != null) {
            screenshot = RequestBody.create(MediaType.parse("image/*"), new File(this.val$uri.getPath()));
        }
        RequestBody crashDump = RequestBody.create(MediaType.parse("text/json"), JsonParser.toJson(FlipboardManager.getCrashInfo()));
        RequestBody experimentsRequestBody = RequestBody.create(MediaType.parse("text/plain"), ExperimentManager.getExperimentIds());
        // Network state is gathered when the upload is built, not when the issue was created.
        ArrayMap<String, Object> networkInfo = new ArrayMap();
        networkInfo.put("connected", NetworkManager.isNetworkAvailable());
        networkInfo.put("wifi", NetworkManager.instance.isOnWifi());
        networkInfo.put("paused", NetworkManager.isRestrictedState());
        networkInfo.put("network type", NetworkManager.instance.getNetworkTypeName());
        networkInfo.put("is_metered", NetworkManager.instance.isMetered());
        networkInfo.put("reduce_data_use_setting", NetworkManager.instance.getMobileDataSetting_());
        networkInfo.put("running_requests", NetworkManager.instance.getTrackedUrls());
        networkInfo.put("available", NetworkManager.isUnrestrictedNetwork());
        RequestBody networkRequestBody = RequestBody.create(MediaType.parse("text/json"), JsonParser.toJson(networkInfo));
        // Both callbacks receive issueResponse, whose key identifies the issue the attachments
        // belong to.
        return JiraClient.getApi().attachments(issueResponse.key, crashDump, sectionJson, item, stateRequestBody, messagebusJson, requestLogJson, screenshot, experimentsRequestBody, networkRequestBody)
                .doOnNext(new JiraClient$2$2(this, issueResponse)).doOnError(new JiraClient$2$1(this, issueResponse));
    }
}
