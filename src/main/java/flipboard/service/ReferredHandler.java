/*
 * Handles the install-referrer broadcast. It reads the "referrer" extra as a URL query string and
 * does three things with it. A "flipit" URL is lengthened on an IO thread, saved to preferences
 * and emitted on lengthenSubject. The utm_* parameters go into an install_attribution usage event,
 * and the "seneca" and "briefing" values set preferences. Whatever the extra holds, the same
 * intent is then passed to the Google Analytics and Adjust referrer receivers.
 */
package flipboard.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.adjust.sdk.AdjustReferrerReceiver;
import com.google.android.gms.analytics.CampaignTrackingReceiver;

import flipboard.app.FlipboardApplication;
import flipboard.model.LengthenURLResponse;
import flipboard.toolbox.StringUtil;
import flipboard.toolbox.events.DefaultSubscriber;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.Log2;

import okhttp3.HttpUrl;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;
import rx.schedulers.Schedulers;

public class ReferredHandler extends BroadcastReceiver {
    public static final Long TIMEOUT_MS = Long.valueOf(2000);
    /**
     * Receives at most one lengthened response, followed by completion, or else an error. Because
     * it is a PublishSubject, a subscriber that arrives after that emission sees nothing from it.
     * toSerialized lets onNext, onCompleted and onError be called from the IO thread that runs the
     * request.
     */
    public static Subject<LengthenURLResponse, LengthenURLResponse> lengthenSubject;

    static {
        lengthenSubject = PublishSubject.<LengthenURLResponse>create().toSerialized();
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        String queryString = intent.getStringExtra("referrer");
        Log2.LOG.info("ReferredHandler.onReceive", new Object[0]);
        // A missing or empty referrer skips all parsing, but the intent is still forwarded to both
        // receivers at the end.
        if (!TextUtils.isEmpty(queryString)) {
            Log2.LOG.info(StringUtil.format("ReferredHandler queryString: %s", queryString), new Object[0]);
            // the referrer is a query string; parse it as part of a url to read its parameters
            final HttpUrl url = HttpUrl.parse("https://play.google.com/store/apps/details?" + queryString);
            // An unparseable string yields null, leaving only the forwarding to the other
            // receivers.
            if (url != null) {
                Log2.LOG.info(StringUtil.format("ReferredHandler url: %s", url), new Object[0]);
                // For a referrer such as "flipit=X&utm_source=briefing", the parsed URL's
                // queryParameter("flipit") returns X, and queryParameter("utm_source") returns
                // "briefing".
                final String referralUrl = url.queryParameter("flipit");
                if (!TextUtils.isEmpty(referralUrl)) {
                    Log2.LOG.info(StringUtil.format("ReferredHandler flipitURL: %s", referralUrl), new Object[0]);
                    FlapRequests.lengthenUrl(referralUrl).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(new DefaultSubscriber() {
                        @Override
                        public final void onNext(Object object) {
                            LengthenURLResponse lengthenURLResponse = (LengthenURLResponse) object;
                            Log2.LOG.info(StringUtil.format("ReferredHandler lengthenURLResponse: %s", lengthenURLResponse), new Object[0]);
                            // Saved under the settings preferences file so the value outlives this
                            // receiver, which returns long before the request finishes.
                            context.getSharedPreferences("flipboard_settings", 0).edit().putString("key_playstore_flipit_redirect", lengthenURLResponse.toString()).apply();
                            ReferredHandler.lengthenSubject.onNext(lengthenURLResponse);
                            // The subject is completed after its single value, so any later onNext
                            // on it is not delivered.
                            ReferredHandler.lengthenSubject.onCompleted();
                        }

                        @Override
                        public final void onError(Throwable e) {
                            ReferredHandler.lengthenSubject.onError(e);
                        }
                    });
                }
                final String utmMedium = url.queryParameter("utm_medium");
                final String utmSource = url.queryParameter("utm_source");
                final String utmCampaign = url.queryParameter("utm_campaign");
                // The event is built on an IO thread after FlipboardApplication.awaitReady().
                // Campaign goes to target_id, content to type, term to item_type, source to
                // source, medium to method, and the flipit URL, which may be null, goes to url.
                FlipboardManager.observableOnIo(new Runnable() {
                    @Override
                    public final void run() {
                        FlipboardApplication.awaitReady();
                        UsageEvent.create(UsageEvent.EventAction.install_attribution, UsageEvent.EventCategory.app).set(UsageEvent.CommonEventData.target_id, utmCampaign).set(UsageEvent.CommonEventData.type, url.queryParameter("utm_content")).set(UsageEvent.CommonEventData.item_type, url.queryParameter("utm_term")).set(UsageEvent.CommonEventData.source, utmSource).set(UsageEvent.CommonEventData.method, utmMedium).set(UsageEvent.CommonEventData.url, referralUrl).submit();
                    }
                });
                // For a "seneca" medium with a source, the bundle identifier is cleared and
                // utm_source is stored as "installed_version".
                if ("seneca".equals(utmMedium) && !TextUtils.isEmpty(utmSource)) {
                    FlipboardManager.clearBundleIdentifier();
                    FlipboardManager.getPreferences().edit().putString("installed_version", utmSource).apply();
                }
                if ("briefing".equals(utmSource)) {
                    FlipboardManager.getPreferences().edit().putBoolean("from_briefing", true).apply();
                    FlipboardManager.getPreferences().edit().putString("campaign", utmCampaign).apply();
                }
            }
        }
        // Runs on every path, including an empty referrer or an unparseable query, so the other
        // two attribution receivers always see the intent.
        new CampaignTrackingReceiver().onReceive(context, intent);
        new AdjustReferrerReceiver().onReceive(context, intent);
    }
}
