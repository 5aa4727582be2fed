/*
 * Serves Messenger's platform-thread pick request and later sends a shared item back to Messenger.
 * onCreate reads the thread extras from the app link, builds a thread object from them and parses
 * a SharePackage from JSON held in that object. If the package has both URLs, its short URL is
 * resolved and handed to the referral handler; otherwise the main launch activity opens. The
 * instance is kept in static state so that the static shareToMessenger call can later build share
 * content and return it to Messenger as this activity's result. The proxy closes when the app goes
 * to the background, on a second resume, or once a result is set.
 */
package flipboard.service;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.LaunchActivity;
import flipboard.app.R;
import flipboard.e.JsonParser;
import flipboard.gui.ToastUtil;
import flipboard.model.FeedItem;
import flipboard.model.LengthenURLResponse;
import flipboard.sharepackages.SharePackage;
import flipboard.sharepackages.SharePackageHelper;
import flipboard.toolbox.ActivityEvents;
import flipboard.toolbox.events.AndroidObservables;
import flipboard.toolbox.events.DefaultSubscriber;
import flipboard.util.ReferralUtil;

import java.util.Set;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class FacebookMessengerProxy extends FlipboardActivity {
    /**
     * Set while a Messenger platform-thread pick is being served and cleared in onDestroy.
     */
    public static boolean handlingPlatformThread;
    /**
     * The instance that received the platform-thread intent; shareToMessenger replies through it,
     * so onCreate must have set it first.
     */
    private static FacebookMessengerProxy activeInstance;
    /**
     * Counts resumes so that returning to this screen can be told apart from the first launch.
     */
    private int resumeCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        // Only a PICK intent with the platform-thread category starts the Messenger flow; other
        // intents just get the background listener.
        if ("android.intent.action.PICK".equals(i.getAction()) && i.hasCategory("com.facebook.orca.category.PLATFORM_THREAD_20150314")) {
            handlingPlatformThread = true;
            Set<String> categories = i.getCategories();
            com.facebook.e.a_2 threadData;
            if (categories != null && categories.contains("com.facebook.orca.category.PLATFORM_THREAD_20150314")) {
                Bundle extras = bolts.AppLinks.getAppLinkExtras(i);
                String threadToken = extras.getString("com.facebook.orca.extra.THREAD_TOKEN");
                String metadata = extras.getString("com.facebook.orca.extra.METADATA");
                String participants = extras.getString("com.facebook.orca.extra.PARTICIPANTS");
                boolean isReply = extras.getBoolean("com.facebook.orca.extra.IS_REPLY");
                boolean isCompose = extras.getBoolean("com.facebook.orca.extra.IS_COMPOSE");
                // The reply flag takes precedence over the compose flag, and the default constant
                // applies when neither is set.
                int origin = com.facebook.e.a_2.a_3.c;
                if (isReply) {
                    origin = com.facebook.e.a_2.a_3.a;
                } else if (isCompose) {
                    origin = com.facebook.e.a_2.a_3.b;
                }
                threadData = new com.facebook.e.a_2(origin, threadToken, metadata, com.facebook.e.b_2.a(participants));
            } else {
                threadData = null;
            }
            SharePackage sharePackage = JsonParser.fromJson(threadData.c, SharePackage.class);
            // Without a package carrying both a source URL and a short URL there is nothing to
            // resolve, so the main launch activity opens instead.
            if (sharePackage == null || sharePackage.sourceURL == null || sharePackage.shortURL == null) {
                Intent intent = LaunchActivity.getLaunchIntent(this);
                intent.addFlags(268435456);
                intent.addFlags(67108864);
                startActivity(intent);
            } else {
                // Resolution runs on the IO scheduler and results arrive on the main thread,
                // because both outcomes show UI or finish the activity.
                UrlResolver.resolve(sharePackage.shortURL).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new DefaultSubscriber() {
                    @Override
                    public final void onError(Throwable e) {
                        ToastUtil toastUtil = new ToastUtil(FacebookMessengerProxy.this);
                        toastUtil.setText(R.string.compose_url_shorten_error);
                        toastUtil.show();
                        FacebookMessengerProxy.this.finish();
                    }

                    @Override
                    public final void onNext(Object response) {
                        LengthenURLResponse response2 = (LengthenURLResponse) response;
                        // A response that fails the referral check is routed through onError, so
                        // it gets the same error toast and finish.
                        if (ReferralUtil.isValid(response2)) {
                            ReferralUtil.handleReferral(FacebookMessengerProxy.this, response2.result, "fb_messenger", null);
                        } else {
                            onError(new RuntimeException());
                        }
                    }
                });
            }
            // Set on both branches of the platform-thread path, so a later share can still reply
            // to Messenger.
            activeInstance = this;
        }
        // Close the proxy once the app goes to the background
        ActivityEvents.getEvents().compose(AndroidObservables.bindActivity(this)).subscribe(new Action1() {
            @Override
            public final void call(Object activityEvent) {
                if (((ActivityEvents.ActivityEvent) activityEvent) instanceof ActivityEvents.ActivityEvent.BackgroundEvent) {
                    FacebookMessengerProxy.this.finish();
                }
            }
        });
    }

    @Override
    public final String getPageName() {
        return "FacebookMessengerProxy";
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.resumeCount++;
        // Finish when the activity comes back to the foreground
        if (this.resumeCount > 1) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the static state makes later shareToMessenger calls do nothing.
        handlingPlatformThread = false;
        activeInstance = null;
    }

    public static void shareToMessenger(final Section section, final FeedItem item) {
        // Without a live proxy there is no Messenger request to answer, so nothing happens.
        final FlipboardActivity activity = activeInstance;
        if (activity != null) {
            // Builds a share package from the fetched image URI and the item, completes it with
            // createSharePackage, then stores its JSON on the share builder with a JPEG type.
            SharePackageHelper.fetchImageUri(activity, section, item, false).map(new Func1() {
                @Override
                public final Object call(Object o) {
                    Uri uri = (Uri) o;
                    SharePackage sharePackage = new SharePackage();
                    sharePackage.imageUri = uri;
                    sharePackage.id = item.getIdString();
                    sharePackage.sourceURL = item.getSourceURL();
                    return sharePackage;
                }
            }).flatMap(SharePackageHelper.createSharePackage(activity, section, item)).map(new Func1() {
                @Override
                public final Object call(Object o) {
                    SharePackage sharePackage = (SharePackage) o;
                    com.facebook.e.d_2 builder = com.facebook.e.c_2.a(sharePackage.imageUri, "image/jpeg");
                    builder.c = JsonParser.toJson(sharePackage);
                    return new com.facebook.e.c_2(builder);
                }
            }).observeOn(AndroidSchedulers.mainThread()).doOnNext(new Action1() {
                @Override
                public final void call(Object o) {
                    com.facebook.e.c_2 shareContent = (com.facebook.e.c_2) o;
                    Intent intent = activity.getIntent();
                    String TOKEN_CATEGORY = "com.facebook.orca.category.PLATFORM_THREAD_20150314";
                    Set<String> categories = intent.getCategories();
                    // The reply needs the thread token from the intent that opened the proxy;
                    // without the category, the activity returns an empty result instead.
                    if (categories != null && categories.contains(TOKEN_CATEGORY)) {
                        Bundle extras = bolts.AppLinks.getAppLinkExtras(intent);
                        Intent shareIntent = new Intent();
                        if (!categories.contains(TOKEN_CATEGORY)) {
                            throw new RuntimeException();
                        }
                        // The result intent carries protocol version 20150314, the thread token,
                        // the image data and type, and the serialized package before the activity
                        // finishes.
                        shareIntent.putExtra("com.facebook.orca.extra.PROTOCOL_VERSION", 20150314);
                        shareIntent.putExtra("com.facebook.orca.extra.THREAD_TOKEN", extras.getString("com.facebook.orca.extra.THREAD_TOKEN"));
                        shareIntent.setDataAndType(shareContent.d, shareContent.e);
                        shareIntent.setFlags(1);
                        shareIntent.putExtra("com.facebook.orca.extra.APPLICATION_ID", com.facebook.l.i());
                        shareIntent.putExtra("com.facebook.orca.extra.METADATA", shareContent.f);
                        shareIntent.putExtra("com.facebook.orca.extra.EXTERNAL_URI", shareContent.g);
                        activity.setResult(-1, shareIntent);
                        activity.finish();
                    } else {
                        activity.setResult(0, null);
                        activity.finish();
                    }
                }
            }).doAfterTerminate(new Action0() {
                // Runs after either success or error, so the quit broadcast goes out either way.
                @Override
                public final void call() {
                    FlipboardManager.sendQuitBroadcast();
                }
            }).subscribe(new DefaultSubscriber());
        }
    }
}
