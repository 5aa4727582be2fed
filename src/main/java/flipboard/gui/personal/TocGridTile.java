/*
 * Draws one square grid tile for a Section and keeps it in step with that section's updates.
 * setSection registers the tile as an observer and calls updateView. updateView shows either a
 * sign-in tile, for a configured service the user is not logged into, or the section's cover,
 * subtitle and a spinner that follows the section's updating flag. onChanged, fed by the section,
 * posts runnables that show or hide the spinner, and hiding also reruns updateView. Hovering fades
 * in an overlay, inflated from a stub on first use, that lists up to three titles from the
 * section's items.
 */
package flipboard.gui.personal;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;

import com.trello.rxlifecycle.android.RxLifecycleAndroid;
import flipboard.app.AppInfo;
import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.section.AvatarLoader;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.ColorUtil;
import flipboard.toolbox.DataObservable;
import flipboard.toolbox.events.ActionSubscriber;
import flipboard.toolbox.rx.FlattenFunc;
import flipboard.util.ImageManager;

import java.util.List;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class TocGridTile extends FrameLayout implements DataObservable {
    /**
     * Resource id of the placeholder shown before the cover loads. updateView reads it, so set it
     * before setSection.
     */
    public int placeholderDrawableId;
    /**
     * Nullable because the hover views live inside this stub and exist only after showHoverViews
     * inflates it.
     */
    @BindView(R.id.hover_views_stub) @Nullable public ViewStub hoverViewsStub;
    @BindView(R.id.image_view) public FLMediaView imageView;
    @BindView(R.id.title_text_view) public TextView titleTextView;
    @BindView(R.id.subtitle_text_view) public FLStaticTextView subtitleTextView;
    @BindView(R.id.gradient_overlay_view) public View gradientOverlayView;
    public View hoverView;
    @BindView(R.id.spinner_view) public ProgressBar spinnerView;
    /**
     * These are bound again after the stub inflates; before that they are not in the hierarchy.
     */
    @BindViews({R.id.hover_title_text_view_1, R.id.hover_title_text_view_2, R.id.hover_title_text_view_3}) @Nullable public FLStaticTextView[] hoverTitleTextViews;
    /**
     * Set by setSection and read by updateView, the hover code and the detach callbacks, so
     * setSection has to run before the tile is updated or detached.
     */
    Section section;

    /**
     * Created in onFinishInflate and posted by onChanged. hideSpinnerTask also refreshes the tile,
     * so a finished update can show its new cover.
     */
    private Runnable showSpinnerTask;
    private Runnable hideSpinnerTask;

    public TocGridTile(Context context) {
        super(context);
    }

    public TocGridTile(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TocGridTile(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Binding happens here because the child views exist only after inflation; the hover views
        // inside the stub are bound later, in showHoverViews.
        ButterKnife.bind(this);
        gradientOverlayView.setBackground(AvatarLoader.createGradient(
                ContextCompat.getColor(getContext(), R.color.gradient_base), 48));

        showSpinnerTask = new Runnable() {
            @Override
            public final void run() {
                spinnerView.setVisibility(View.VISIBLE);
            }
        };
        hideSpinnerTask = new Runnable() {
            @Override
            public final void run() {
                spinnerView.setVisibility(View.GONE);
                TocGridTile.this.updateView();
            }
        };
        // On API 21 and up, the indeterminate spinner is tinted white.
        if (Build.VERSION.SDK_INT >= 21) {
            spinnerView.getIndeterminateDrawable().setColorFilter(ColorUtil.createColorFilter(0xffffffff));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Square tile: the height follows the width
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY));
    }

    public void setSection(Section section) {
        // Registering before updateView means updates that start after binding reach onChanged.
        this.section = section;
        section.addObserver(this);
        updateView();
    }

    final void updateView() {
        // Cleared first so a reused tile doesn't keep the previous section's image while the new
        // one loads.
        imageView.clear();
        String serviceId = section.tocSection.getRemoteid();
        CharSequence title = section.getDisplayTitle();
        titleTextView.setText(section.isTopic() ? AvatarLoader.toTopicTitle(title) : title);
        // Sign-in mode applies when the section's remote id names a known config service and the
        // user has no login for it.
        if (FlipboardManager.instance.hasConfigService(serviceId)
                && !FlipboardManager.instance.getUser().isLoggedInToService(serviceId)) {

            gradientOverlayView.setVisibility(View.VISIBLE);
            ConfigService configService = FlipboardManager.getConfigService(String.valueOf(section.tocSection.getRemoteid()));
            // The tile color is prefixed with "#" before parsing; when no color is configured, a
            // default background color is used.
            setBackgroundColor(configService.tocServiceTileColor != null ? Color.parseColor("#" + configService.tocServiceTileColor) : ContextCompat.getColor(getContext(), R.color.no_content_tile_background));

            // A service-specific sign-in text is used when present; otherwise the generic sign-in
            // description is shown.
            String text = configService.tocSignInText();
            if (text == null) {
                text = AppInfo.getResources2().getString(R.string.toc_sign_in_button_description);
            }
            subtitleTextView.setText(text);
            subtitleTextView.setVisibility(View.VISIBLE);
        } else {
            gradientOverlayView.setVisibility(View.INVISIBLE);
            setBackground(null);
            // The section is stored as the tag only for content tiles.
            setTag(section);
            subtitleTextView.setText(null);
            subtitleTextView.setVisibility(View.GONE);

            Drawable placeholderDrawable = ResourcesCompat.getDrawable(getResources(), placeholderDrawableId, null);
            FeedItem bestCover = section.tocItem;
            // The placeholder shows right away; the image load below replaces it when the cover
            // has an image.
            imageView.setDrawable(placeholderDrawable);
            if (bestCover != null) {
                if (bestCover.hasImage()) {
                    // The load is bound to this view's lifecycle through RxLifecycle. The gradient
                    // overlay is shown once an image has been emitted.
                    Observable observable = ImageManager.with(getContext()).image(bestCover.getAvailableImage())
                            .placeholder(placeholderDrawable)
                            .into(imageView)
                            .compose(RxLifecycleAndroid.<View>bindView(this))
                            .doOnNext(new Action1() {
                                @Override
                                public final void call(Object o) {
                                    gradientOverlayView.setVisibility(View.VISIBLE);
                                }
                            });
                    observable.subscribe(new ActionSubscriber());
                } else {
                    // A cover without an image shows its title as the subtitle instead, which also
                    // changes what hovering shows.
                    subtitleTextView.setText(AvatarLoader.getItemTitle(bestCover));
                    subtitleTextView.setVisibility(View.VISIBLE);
                }
            }
            // This reflects the updating flag at bind time; later changes arrive through onChanged.
            if (section.updating.get()) {
                spinnerView.setVisibility(View.VISIBLE);
            } else {
                spinnerView.setVisibility(View.GONE);
            }
        }
        // Any hover overlay left from a previous state is hidden immediately.
        if (hoverView != null) {
            hoverView.clearAnimation();
            hoverView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStartTemporaryDetach() {
        super.onStartTemporaryDetach();
        // The observer is registered again in onFinishTemporaryDetach.
        section.removeObserver(this);
    }

    @Override
    public void onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach();
        section.addObserver(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Section updates stop reaching this tile once it leaves the window.
        section.removeObserver(this);
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        // Enter and exit only toggle the hovered state; the overlay work happens in
        // onHoverChanged.
        if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
            setHovered(true);
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
            setHovered(false);
            return true;
        } else {
            return super.onHoverEvent(event);
        }
    }

    @Override
    public void onHoverChanged(boolean hovered) {
        super.onHoverChanged(hovered);
        if (hovered) {
            // Captured so the asynchronous result below can tell whether the tile was rebound to
            // another section.
            final Section currentSection = section;

            // When a subtitle is shown, the overlay appears without item titles. showHoverViews
            // runs first because it binds hoverTitleTextViews after inflating the stub.
            if (subtitleTextView.getVisibility() == VISIBLE) {
                showHoverViews(getHoverBackgroundColor(section.tocItem));

                for (FLStaticTextView hoverTitleTextView : hoverTitleTextViews) {
                    hoverTitleTextView.setVisibility(GONE);
                }
            } else {
                // Otherwise the section's items are read on the computation scheduler. Groups are
                // replaced by their first child, untitled items are dropped, and at most one item
                // per title view is kept. Example: [group(a, b), c without a title, d, e] yields
                // [a, d, e].
                section.itemsObservable().observeOn(Schedulers.computation())
                        .flatMap(new FlattenFunc())
                        .map(new Func1() {
                            @Override
                            public final Object call(Object o) {
                                FeedItem item = (FeedItem) o;
                                if (item.isGroup() && !item.getItems().isEmpty()) {
                                    return (FeedItem) item.getItems().get(0);
                                } else {
                                    return item;
                                }
                            }
                        }).filter(new Func1() {
                            @Override
                            public final Object call(Object o) {
                                return AvatarLoader.getItemTitle((FeedItem) o) != null;
                            }
                        }).take(hoverTitleTextViews.length)
                        .toList()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1() {
                            @Override
                            public final void call(Object o) {
                                List items = (List) o;
                                // The tile may have been un-hovered or recycled while loading
                                if (TocGridTile.this.isHovered() && currentSection == section) {
                                    FeedItem tocItem = section.tocItem;
                                    int bgColor = getHoverBackgroundColor(tocItem);

                                    showHoverViews(bgColor);

                                    for (int i = 0; i < hoverTitleTextViews.length; i++) {
                                        // Views past the fetched count stay hidden; for example,
                                        // two titles fill views 1 and 2 and hide view 3.
                                        if (subtitleTextView.getVisibility() == VISIBLE || items.size() <= i) {
                                            hoverTitleTextViews[i].setVisibility(GONE);
                                        } else {
                                            hoverTitleTextViews[i].setVisibility(VISIBLE);
                                            FeedItem item = (FeedItem) items.get(i);
                                            hoverTitleTextViews[i].setText(AvatarLoader.getItemTitle(item));
                                        }
                                    }
                                }
                            }
                        });
            }
        } else if (hoverView != null) {
            hoverView.clearAnimation();
            // The fade-out leaves the overlay visible at zero alpha; updateView or the next
            // showHoverViews resets it.
            ViewPropertyAnimator animator = hoverView.animate().alpha(0).setDuration(200);
            animator.withLayer();
            animator.start();
        }
    }

    /**
     * Starts from translucent black. When the item's image has dominant colors, the first one is
     * used with alpha 150 and each channel capped at 128. Example: a dominant color of (200, 90,
     * 255) gives argb(150, 128, 90, 128).
     */
    final int getHoverBackgroundColor(FeedItem item) {
        int bgColor = ContextCompat.getColor(getContext(), R.color.translucent_black_60);
        if (item != null) {
            Image image = item.getAvailableImage();
            if (image != null) {
                int[] colors = image.getDominantColors();
                if (colors.length > 0) {
                    // Darkened, translucent version of the image's dominant color
                    bgColor = Color.argb(150, Math.min(128, Color.red(colors[0])),
                            Math.min(128, Color.green(colors[0])),
                            Math.min(128, Color.blue(colors[0])));
                }
            }
        }
        return bgColor;
    }

    final void showHoverViews(int bgColor) {
        // The stub is inflated on the first hover only; rebinding then fills the nullable hover
        // title views.
        if (hoverView == null) {
            hoverView = hoverViewsStub.inflate();
            ButterKnife.bind(this);
        }
        hoverView.setVisibility(VISIBLE);
        hoverView.clearAnimation();
        hoverView.setBackgroundColor(bgColor);
        // Alpha is reset to 0 before fading to 1 over 200 ms, so a repeated hover restarts the
        // fade. withLayer draws the view on a hardware layer during the animation.
        hoverView.setAlpha(0);
        ViewPropertyAnimator animator = hoverView.animate().alpha(1).setDuration(200);
        animator.withLayer();
        animator.start();
    }

    @Override
    public final void onChanged(Object source, Object arg0, Object arg1) {
        // Section messages arrive as arg0, and each spinner change is posted to the main thread.
        Section.SectionMessageType sectionMessage = (Section.SectionMessageType) arg0;
        // Any end of an update, whether it finished, failed or needs a relogin, hides the spinner
        // and refreshes the tile.
        if (sectionMessage == Section.SectionMessageType.END_UPDATE
                || sectionMessage == Section.SectionMessageType.EXCEPTION
                || sectionMessage == Section.SectionMessageType.RELOGIN) {
            FlipboardManager.instance.runOnMainThread(hideSpinnerTask);
        } else if (sectionMessage == Section.SectionMessageType.IN_PROGRESS) {
            // For IN_PROGRESS, arg1 is a Boolean that decides whether the spinner is shown or
            // hidden.
            boolean trying = (Boolean) arg1;
            if (trying) {
                FlipboardManager.instance.runOnMainThread(showSpinnerTask);
            } else {
                FlipboardManager.instance.runOnMainThread(hideSpinnerTask);
            }
        }
    }
}
