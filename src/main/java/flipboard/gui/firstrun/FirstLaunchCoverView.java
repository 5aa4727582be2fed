/*
 * First-launch cover view. It builds a single page: a categories layout on tablets, or a topics
 * layout with an inline sign-in link and terms text otherwise. On tablets, an AutoAdvanceTask is
 * posted that moves to page index 1 unless the user touches the view first. The first intercepted
 * touch, detaching, pausing and leaving page 0 all cancel that task. Page changes between cover
 * and category selector are reported as paired exit/enter usage events. While attached, the view
 * listens to config.json and shows the terms link whenever data arrives.
 */
package flipboard.gui.firstrun;

import android.content.Context;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import flipboard.activities.FirstLaunchCategoryPickerActivity;
import flipboard.app.AppInfo;
import flipboard.app.R;
import flipboard.app.flipping.CoverViewBase;
import flipboard.gui.FLTextView;
import flipboard.gui.section.AvatarLoader;
import flipboard.service.FlipboardManager;
import flipboard.service.WatchedFile;
import flipboard.toolbox.MathUtil;
import flipboard.toolbox.StringUtil;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.LinkClickListener;
import flipboard.util.LinkSpan;

public final class FirstLaunchCoverView extends CoverViewBase {
    public Button signInButton;
    public View coverView;

    /**
     * Whether or not this FirstLaunchCoverView has been touched by the user.
     */
    volatile boolean touched;

    /**
     * Automatically advances to the next page if the user doesn't touch the view.
     */
    private final CoverViewBase.ScheduledTask autoAdvanceTask;

    /**
     * The page type last reported or set. trackPageChange compares against it to decide whether a
     * page change happened.
     */
    private PageType currentPage;

    public FirstLaunchCoverView(final Context context) {
        super(context, AppInfo.createPullRefreshConfig());

        pullRefreshEnabled = false;

        touched = false;

        View diversityV;
        if (AppInfo.isTablet2()) {
            diversityV = View.inflate(context, R.layout.first_launch_cover_categories, null);
            FLTextView signIn = (FLTextView) diversityV.findViewById(R.id.first_launch_cover_sign_in);
            if (signIn != null) {
                signIn.setPaintFlags(signIn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            }
        } else {
            diversityV = View.inflate(context, R.layout.first_launch_cover_topics, null);
            TextView signInText = (FLTextView) diversityV.findViewById(R.id.first_launch_cover_swipe_or_sign_in);
            // The cast requires the view to be created with a FirstLaunchCategoryPickerActivity
            // context, or a click throws ClassCastException.
            View.OnClickListener signInClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((FirstLaunchCategoryPickerActivity) context).onSignInClicked(v);
                }
            };

            String header = AppInfo.getApplication().getString(R.string.first_launch_swipe_up_or_sign_in);
            String linkWord = AppInfo.getApplication().getString(R.string.first_launch_cover_page_sign_in);
            String text = StringUtil.format(header, linkWord);
            SpannableString coverText = new SpannableString(text);
            LinkSpan link = new LinkSpan(signInClickListener);

            // The link covers the last linkWord.length() characters, which assumes the formatted
            // header ends with the link word. For example, "Swipe up or Sign in" (19 chars) with
            // "Sign in" (7) gives start 12 and end 19.
            int start = text.length() - linkWord.length();
            int end = start + linkWord.length();
            ForegroundColorSpan fgSpan = new ForegroundColorSpan(ContextCompat.getColor(signInText.getContext(), R.color.text_link_blue));
            coverText.setSpan(fgSpan, start, end, 0);
            coverText.setSpan(link, start, end, 0);
            // Without LinkMovementMethod, clicks on the span would not reach the LinkSpan.
            signInText.setMovementMethod(LinkMovementMethod.getInstance());
            signInText.setText(coverText, TextView.BufferType.SPANNABLE);
            signInText.setOnClickListener(new LinkClickListener(link));

            TextView terms = (TextView) diversityV.findViewById(R.id.first_run_terms);
            AvatarLoader.setupTermsText(terms);
        }

        addPage(diversityV).opaque = true;
        // The task is created on every device but posted only on tablets. On phones, cancelling it
        // does nothing visible.
        autoAdvanceTask = new AutoAdvanceTask(this);
        if (AppInfo.isTablet2()) {
            FlipboardManager.instance.postDelayed3(autoAdvanceTask, 1000L);
        }
        currentPage = getCurrentPageType();
    }

    @Override
    public final void setCurrentViewIndex(int index) {
        super.setCurrentViewIndex(index);
        // The task itself calls this with index 1, so firing the task also cancels it. Any move
        // away from page 0 stops auto-advance.
        if (touched || index != 0) {
            autoAdvanceTask.cancel();
        }
        currentPage = getCurrentPageType();
    }

    @Override
    protected final void trackPageChange() {
        super.trackPageChange();
        PageType newPage = getCurrentPageType();
        // Events are sent only when the page type actually changes. The exit event carries the
        // previous type, with success 0 for leaving the category selector and 1 for leaving the
        // cover.
        if (currentPage != newPage) {
            UsageEvent firstLaunchExit = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch);
            firstLaunchExit.set(UsageEvent.CommonEventData.type, currentPage);
            if (currentPage == PageType.category_selector) {
                firstLaunchExit.set(UsageEvent.CommonEventData.success, 0);
            } else if (currentPage == PageType.cover) {
                firstLaunchExit.set(UsageEvent.CommonEventData.success, 1);
            }

            UsageEvent firstLaunchEnter = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch);
            firstLaunchEnter.set(UsageEvent.CommonEventData.type, newPage);

            if (PageType.cover == getCurrentPageType()) {
                // Each entry into the cover increments the stored count before reporting it. A
                // stored 4 is written as 5, and 5 goes into the enter event.
                int count = FlipboardManager.instance.getPreferences().getInt("app_view_count", 0);
                FlipboardManager.instance.getPreferences().edit().putInt("app_view_count", ++count).apply();
                firstLaunchEnter.set(UsageEvent.CommonEventData.view_count, count);
            }

            // Both events get the same method value, new_user or existing_user, from the current
            // user.
            if (!FlipboardManager.instance.getUser().isExistingUser()) {
                firstLaunchExit.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.new_user);
                firstLaunchEnter.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.new_user);
            } else {
                firstLaunchExit.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.existing_user);
                firstLaunchEnter.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.existing_user);
            }
            firstLaunchExit.submit();
            firstLaunchEnter.submit();
            // This is updated last, so the next change is compared against the page just entered.
            currentPage = newPage;
        }
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        // Only the first touch gets this handling. Every event still goes to super, so normal drag
        // handling continues.
        if (!touched) {
            touched = true;
            autoAdvanceTask.cancel();

            float myPos, pos;
            if (this.isVertical()) {
                myPos = this.viewHeight / 2;
                pos = event.getY();
            } else {
                myPos = this.viewWidth / 2;
                pos = event.getX();
            }

            // The drag is seeded from the touch position relative to the centre, with dragStart
            // pushed at least half-way to the edge. Example: width 1000 gives myPos 500. A touch
            // at x 600 gives delta 100, dragStart max(100, 250) = 250, and dragDelta -150. A touch
            // at x 100 gives delta -400, dragStart -400 and dragDelta 0.
            float deltaScreens = MathUtil.clamp(pos - myPos, -myPos, myPos);
            if (deltaScreens >= 0) {
                this.dragStart = Math.max(deltaScreens, myPos / 2.0F);
            } else {
                this.dragStart = Math.min(deltaScreens, myPos / -2.0F);
            }
            this.dragDelta = deltaScreens - this.dragStart;
        }

        return super.onInterceptTouchEvent(event);
    }

    /**
     * Called when this view is removed from the view hierarchy. Destroy Flipboard singleton
     * related content.
     */
    @Override
    protected final synchronized void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        autoAdvanceTask.cancel();
        // Setting touched makes an advance already queued on the main thread skip its index change
        // after detach.
        touched = true;
        // The config listener is removed and cleared, so the WatchedFile no longer holds this view
        // after it leaves the window.
        if (configListener != null) {
            configFile.removeListener(configListener);
            configListener = null;
            configFile = null;
        }
    }

    @Override
    protected final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A new listener is registered on each attach and removed on detach. showTermsLink is
        // posted to the main thread because it changes views; errors and service-down signals are
        // ignored.
        configListener = new WatchedFile.WatchedFileListener() {
            @Override
            public void onData(String watchedFile, byte[] data, boolean isCachedData) {
                FlipboardManager.instance.runOnMainThread(new Runnable() {
                    public void run() {
                        showTermsLink();
                    }
                });
            }

            @Override public void onError2(String watchedFile) {}
            @Override public void onServiceDown(String watchedFile) {}
        };
        configFile = FlipboardManager.instance.openService("config.json", configListener);
    }

    @Override
    public final void onPause() {
        super.onPause();
        autoAdvanceTask.cancel();
    }

    public final void setSignInEnabled(boolean enabled) {
        signInButton.setEnabled(enabled);
    }

    private WatchedFile configFile;
    private WatchedFile.WatchedFileListener configListener;

    public final void showTermsLink() {
        // coverView is a public field set from outside. Until it is set, data from config.json has
        // no visible effect.
        if (coverView != null) {
            FLTextView terms = (FLTextView) this.coverView.findViewById(R.id.first_run_terms);
            terms.setVisibility(View.VISIBLE);
            AvatarLoader.setupTermsText(terms);
        }
    }

    public final PageType getCurrentPageType() {
        // Index 0 is the cover, and every other index counts as the category selector.
        return this.currentViewIndex == 0 ? PageType.cover : PageType.category_selector;
    }

    public enum PageType {
        cover,
        category_selector
    }
}
