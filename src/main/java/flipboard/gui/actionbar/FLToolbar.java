/*
 * Extends the support Toolbar with optional title text, follow button, loading spinner, a
 * one-pixel bottom divider and a social-action menu. The two XML constructors first wrap the
 * context in a theme picked from the inverted and tablet-footer attributes, then copy styled
 * attributes into fields, then initialize builds child views from featureFlags and sets up
 * navigation. Menu clicks go through one internal dispatcher that asks the registered listeners
 * newest-first and stops at the first that handles the item. Icon tint is shared state:
 * useGrayIcons wins over inverted, and a checked like item and the flip-compose item are left
 * untinted.
 */
package flipboard.gui.actionbar;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import butterknife.BindDimen;
import butterknife.ButterKnife;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.SettingsActivity;
import flipboard.app.AppAttributes;
import flipboard.app.AppInfo;
import flipboard.app.R;
import flipboard.gui.FLBusyView;
import flipboard.gui.FLTextView;
import flipboard.gui.FollowButton;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.service.FacebookMessengerProxy;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.SectionManager;
import flipboard.toolbox.ColorUtil;
import flipboard.toolbox.MathUtil;
import flipboard.toolbox.ViewUtil;
import flipboard.util.FlipboardUtils;
import flipboard.util.NavigationHelper;
import flipboard.util.SaveImageHelper;
import flipboard.util.SocialHelper;
import flipboard.util.TextHelper;

import io.sweers.barber.Barber;

import java.util.ArrayList;
import java.util.List;

/**
 * A Toolbar with an optional title, follow button and loading indicator, an optional divider line
 * at the bottom and support for the social action menu items.
 *
 * Menu click listeners are added with {@link #addMenuListener}; the most recently added one is
 * asked first.
 */
public class FLToolbar extends Toolbar {

    /**
     * Bit field values for the feature flags. Each flag determines the display of a related view
     * element.
     */
    private static class FeatureFlag {
        /**
         * Flags combine with bitwise OR; for example featureFlags = 5 (TITLE | LOADING_SPINNER)
         * gives 5 & 1 = 1 and 5 & 4 = 4, so initialize adds the title and spinner, while 5 & 2 = 0
         * leaves out the follow button.
         */
        public static final int NONE = 0;
        /* The title text view. Use setTitle to set the text. */
        public static final int TITLE = 1 << 0;
        /* The follow button. */
        public static final int FOLLOW_BUTTON = 1 << 1;
        /* The loading spinner. */
        public static final int LOADING_SPINNER = 1 << 2;
    }

    // Parent activity component
    FlipboardActivity activity;
    /**
     * Sent as the usage_partner_id extra when the up view is clicked; set through setNavigation.
     */
    String partnerId;
    /**
     * Held in a field so the same instance can be added to and removed from the liked item as the
     * view attaches and detaches.
     */
    FeedItem.CommentaryChangedObserver commentaryObserver;

    // Flags defining which views are visible and how they behave
    protected int featureFlags = FeatureFlag.NONE;
    /**
     * Both navigation flags are read by updateNavigation, which runs during initialize and again
     * on each setNavigation call.
     */
    protected boolean showBackButton;
    protected boolean showUpToFlipboard;

    // Optional views and their content
    @BindDimen(R.dimen.busy_view_size)
    protected int busyViewSize;
    /**
     * Each optional view stays null unless its feature flag was set when initialize ran; the
     * has-helpers and getters rely on that null.
     */
    private FLTextView titleView;
    /**
     * Holds at most one view, because setTitleView removes the previous one before adding the new
     * one.
     */
    private View customTitleView;
    private FollowButton followButton;
    /**
     * Cleared to null by addSectionHomeButton, after which getLoadingIndicator throws.
     */
    private FLBusyView loadingIndicator;

    // Styling and visual options that can be set in XML using custom attributes
    protected boolean inverted;
    /**
     * When set, gray wins over the black or white chosen by inverted for menu icon tints; it does
     * not change the back arrow or a liked icon.
     */
    protected boolean useGrayIcons;
    /**
     * Pushed into the title view once in initialize; later changes go through setTitle.
     */
    protected CharSequence titleText;

    /** Draw a line at the bottom of the view if enabled. */
    protected boolean dividerEnabled = false;
    /** -1 means the default divider color is used. */
    protected int dividerColor = -1;
    /**
     * Pixels cut from both the left and the right end of the divider line.
     */
    protected int dividerInset;
    /**
     * Only its color is set, from dividerColor, in updateDividerPaint.
     */
    private final Paint dividerPaint = new Paint();

    // Constants
    private static final LayoutParams DEFAULT_TITLE_PARAMS =
            new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);


    // Construction

    public FLToolbar(Context context) {
        // This constructor skips styled attributes, so featureFlags stays NONE and the toolbar
        // gets no title, follow button or spinner.
        super(context);
        initialize(context);
    }

    public FLToolbar(Context context, AttributeSet attrs) {
        // The themed context must exist before super runs, so it comes from a static helper;
        // applyStyle then runs after the field initializers, so its values are not overwritten,
        // and before initialize, which reads them.
        super(createThemedContext(context, attrs, 0), attrs);
        applyStyle(attrs);
        initialize(context);
    }

    public FLToolbar(Context context, AttributeSet attrs, int defStyle) {
        super(createThemedContext(context, attrs, defStyle), attrs, defStyle);
        applyStyle(attrs);
        initialize(context);
    }

    private void applyStyle(AttributeSet attrs) {
        Barber.style(this, attrs, AppAttributes.ToolbarStyleable.FLToolbar);
    }

    private int getDefaultDividerColor() {
        // Chooses the separator color that matches the inverted style; used only while
        // dividerColor still holds the -1 sentinel.
        return ContextCompat.getColor(getContext(), inverted ? R.color.separator_inverted : R.color.separator);
    }

    /**
     * Runs at the end of each constructor, after styled attributes are applied, so every flag and
     * color it reads is final for the initial layout.
     */
    private void initialize(Context context) {
        if (!isInEditMode()) {
            // Skipped in the layout editor, so activity stays null there; every click handler in
            // this class calls into it.
            activity = (FlipboardActivity) ViewUtil.getActivity(context);
        }
        ButterKnife.bind(this);
        // Installs the internal dispatcher; the override of setOnMenuItemClickListener accepts
        // only this instance.
        setOnMenuItemClickListener(menuItemListener);

        // When showUpToFlipboard is already set, its up view is added before the follow button,
        // spinner and title.
        updateNavigation();

        boolean showFollowButton = (featureFlags & FeatureFlag.FOLLOW_BUTTON) == FeatureFlag.FOLLOW_BUTTON;
        boolean showTitle = (featureFlags & FeatureFlag.TITLE) == FeatureFlag.TITLE;
        boolean showLoadingIndicator = (featureFlags & FeatureFlag.LOADING_SPINNER) == FeatureFlag.LOADING_SPINNER;
        // The content start inset is reused below as the spinner's top and bottom margin.
        final int actionBarSize = getContentInsetStart();

        // Add views in
        if (showFollowButton && !FlipboardManager.isFirstLaunch()) {
            // Reached only outside the first app launch, so during it getFollowButton throws even
            // with the flag set.
            followButton = new FollowButton(activity);
            followButton.setInverted(inverted);
            // Phones place the button at the end, other devices at the start, both centred
            // vertically.
            int followGravity = AppInfo.isPhone()
                    ? Gravity.END | Gravity.CENTER_VERTICAL : Gravity.START | Gravity.CENTER_VERTICAL;
            LayoutParams followButtonParams =
                    new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, followGravity);
            addView(followButton, followButtonParams);
        }

        if (showLoadingIndicator) {
            loadingIndicator = new FLBusyView(activity);
            // Starts hidden; callers show it through getLoadingIndicator.
            loadingIndicator.setVisibility(View.GONE);
            loadingIndicator.setId(R.id.loading_indicator_spinner);
            // Square at busy_view_size, which ButterKnife fills in, so ButterKnife.bind must run
            // before this line.
            LayoutParams loadingIndicatorParams = new LayoutParams(busyViewSize, busyViewSize, Gravity.START | Gravity.CENTER_VERTICAL);
            loadingIndicatorParams.setMargins(0, actionBarSize, 0, actionBarSize);
            addView(loadingIndicator, loadingIndicatorParams);
        }

        if (showTitle) {
            titleView = new FLTextView(getContext());
            titleView.setTextColor(ContextCompat.getColor(getContext(), inverted ? R.color.white : R.color.true_black));
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.header_title_fltoolbar));
            // At most two lines; the autofit helper below shrinks the text toward
            // header_title_fltoolbar_min so longer titles fit those lines.
            titleView.setMaxLines(2);

            if (!this.isInEditMode()) {
                // The shared typeface comes from FlipboardManager.instance, so it is not applied
                // in the layout editor.
                titleView.setTypeface(FlipboardManager.instance.getMediumTypeface());
            }

            me.grantland.widget.AutofitHelper.create(titleView).setMinTextSize(0,
                    getResources().getDimension(R.dimen.header_title_fltoolbar_min));
            LayoutParams titleViewParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            addView(titleView, titleViewParams);
            // setTitle only writes to titleView, so the titleText attribute can be applied only
            // once the view exists.
            setTitle(titleText);
        }

        if (followButton != null) {
            followButton.setInverted(inverted);
        }
        if (titleView != null) {
            titleView.setTextColor(ContextCompat.getColor(getContext(), inverted ? R.color.white : R.color.true_black));
        }
        // -1 is the unset sentinel from the field default; a color supplied through attributes is
        // kept.
        if (dividerColor == -1) {
            dividerColor = getDefaultDividerColor();
        }
        // Only refreshes the paint when the divider is drawn; setDividerEnabled refreshes it if
        // the divider is turned on later.
        if (this.dividerEnabled) {
            updateDividerPaint();
        }

        // Registered first, so every listener added later is asked before this one; it handles the
        // home item and the two debug items and returns false for anything else.
        addMenuListener(new OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case android.R.id.home:
                        activity.onBackRequested();
                        break;
                    case R.id.debug_report_bug:
                        activity.showReportBug(null, null);
                        break;
                    case R.id.debug_settings:
                        activity.startActivity(new Intent(activity, SettingsActivity.class));
                        break;
                    default:
                        return false;
                }
                return true;
            }
        });
    }

    /**
     * Can run more than once, because setTitleView replaces the previous up view instead of
     * stacking another.
     */
    private void updateNavigation() {
        if (showBackButton) {
            Drawable backArrow = ContextCompat.getDrawable(getContext(), R.drawable.material_arrow_back_white_24dp);
            int backArrowColor = inverted ? Color.WHITE : Color.BLACK;
            // From Lollipop the drawable is tinted; older versions get a color filter on the
            // mutated drawable so the filter does not spread to other drawables loaded from the
            // same resource.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setNavigationIcon(ColorUtil.tintDrawable(backArrow, backArrowColor));
            } else {
                Drawable backArrowMutable = backArrow.mutate();
                backArrowMutable.setColorFilter(ColorUtil.createColorFilter(backArrowColor));
                setNavigationIcon(backArrow);
            }
            setNavigationContentDescription(R.string.back_button);
            setNavigationOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onBackRequested();
                }
            });
        } else {
            // Clears any icon left by an earlier call made with the back button on.
            setNavigationIcon(null);
        }

        if (this.showUpToFlipboard) {
            final View upView = LayoutInflater.from(getContext()).inflate(R.layout.toolbar_up_to_flipboard, this, false);
            FLTextView upText = (FLTextView) upView.findViewById(R.id.toolbar_up_text);
            String upString = getResources().getString(R.string.read_more_on_flipboard);
            CharSequence upLabel = upString;
            // Case-insensitive search for the word; for an index of 13 the bold span covers 13 to
            // 22, since the word is nine characters long, and if it is absent the plain string is
            // used.
            int flipboardStart = upString.toLowerCase().indexOf("flipboard");
            if (flipboardStart >= 0) {
                SpannableString ss = new SpannableString(upString);
                Typeface bold = FlipboardManager.instance.getBoldTypeface();
                // INCLUSIVE_EXCLUSIVE lets text inserted at the span start take the bold typeface,
                // but not text inserted at its end.
                ss.setSpan(new TextHelper.TypefaceSpan(bold), flipboardStart, flipboardStart + "flipboard".length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                upLabel = ss;
            }
            upText.setText(upLabel);
            upText.setMaxLines(1);

            upView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent upIntent = activity.createIntent("single_item_back");
                    // partnerId is whatever setNavigation last stored, so the extra is null if
                    // none was passed.
                    upIntent.putExtra("usage_partner_id", partnerId);
                    activity.launchIntent(upIntent);
                }
            });

            // Placed as the custom title, so getTitleView returns it when no built-in title view
            // exists.
            this.setTitleView(upView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

            Menu menu = this.getMenu();
            // Sends every item already in the menu to overflow; items inflated after this call
            // keep their own show-as-action setting.
            for (int i = 0, len = menu.size(); i < len; i++) {
                MenuItem item = menu.getItem(i);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
        } else {
            // This branch clears only the logo; an up view added by an earlier call stays in
            // place.
            setLogo(null);
        }
    }


    // Public interface for initialization and configuration

    /** Returns whether this toolbar has a {@link FollowButton} configured for display. */
    private boolean hasFollowButton() {
        return followButton != null;
    }

    /** Returns whether this toolbar has an {@link FLBusyView} configured for display. */
    private boolean hasLoadingIndicator() {
        return loadingIndicator != null;
    }

    /**
     * Binds the follow button, if there is one, to the given section and shows it.
     */
    public final void bindFollowButton(Section section, String from) {
        // Does nothing when the follow button was not created, unlike getFollowButton, which
        // throws.
        if (hasFollowButton()) {
            // Set up the FollowButton with the section and show it
            followButton.setSection(section);
            followButton.setFrom(from);
            followButton.setVisibility(View.VISIBLE);
        }
    }


    // Public getters

    public FollowButton getFollowButton() {
        if (!hasFollowButton()) {
            // Thrown when the follow flag was unset or the toolbar was built during the first
            // launch.
            throw new RuntimeException("No FollowButton in this FLToolbar");
        }

        return followButton;
    }

    /** Returns the title view, else the custom title view if set; null otherwise. */
    public View getTitleView() {
        // The built-in title wins even when a custom title view was also set.
        return titleView != null ? titleView : (customTitleView != null ? customTitleView : null);
    }

    public void setCustomTitleView(int resId) {
        // Inflated against this toolbar without attaching, then added centred with
        // DEFAULT_TITLE_PARAMS.
        View customTitleView = LayoutInflater.from(getContext()).inflate(resId, this, false);
        setTitleView(customTitleView, DEFAULT_TITLE_PARAMS);
    }

    private void setTitleView(View view, ViewGroup.LayoutParams params) {
        // Removes only the previous custom view; the built-in title view is untouched.
        if (customTitleView != null) {
            removeView(customTitleView);
        }

        customTitleView = null;
        customTitleView = view;
        addView(customTitleView, params);
    }

    public FLBusyView getLoadingIndicator() {
        if (!hasLoadingIndicator()) {
            throw new RuntimeException("No FLBusyView in this FLToolbar");
        }

        return loadingIndicator;
    }

    /** Returns the toolbar's title text if configured; null otherwise. */
    @Override
    public CharSequence getTitle() {
        // Returns null without a title view even after setTitle, because setTitle stores the text
        // nowhere else.
        return (titleView != null ? titleView.getText() : null);
    }

    /** Subtitles are not supported; always returns null. */
    @Override
    public CharSequence getSubtitle() {
        return null;
    }

    public final boolean isBackButtonShown() {
        return showBackButton;
    }

    public final boolean isInverted() {
        return inverted;
    }


    // Public setters

    public final void setNavigation(boolean showBackButton, boolean showUpToFlipboard, String partnerId) {
        // All three values are stored before updateNavigation reads them; partnerId is used only
        // when the up view is clicked.
        this.showBackButton = showBackButton;
        this.showUpToFlipboard = showUpToFlipboard;
        this.partnerId = partnerId;
        updateNavigation();
    }

    @Override
    public final void inflateMenu(int resId) {
        // Newly inflated icons get the same tint as the rest of the menu.
        super.inflateMenu(resId);
        tintMenuIcons();
    }

    @Override
    public void setTitle(int resId) {
        this.setTitle(this.getResources().getString(resId));
    }

    @Override
    public void setTitle(CharSequence title) {
        // Ignored when the title flag was not set at construction.
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    public final void setTitleTextAppearance(Context context, int resId) {
        // Not supported
    }

    @Override
    public void setSubtitle(int resId) {
        // Don't support subtitles for now
    }

    @Override
    public void setSubtitle(CharSequence subtitle) {
        // Don't support subtitles for now
    }

    @Override
    public final void setSubtitleTextAppearance(Context context, int resId) {
        // Not supported
    }

    @Override
    public void setSubtitleTextColor(int color) {
        // Don't support subtitles for now
    }

    public final void addMenuText(CharSequence text) {
        // Adds a text-only item with no id, group or order, so its clicks reach the listeners with
        // id Menu.NONE.
        getMenu().add(Menu.NONE, Menu.NONE, Menu.NONE, text);
    }

    public final void setMenuItemVisible(int id, boolean shouldShow) {
        MenuItem item = getMenu().findItem(id);

        // Acts only on a real change of visibility, so repeated calls with the same value do not
        // retint the icon.
        if (item != null && item.isVisible() != shouldShow) {
            item.setVisible(shouldShow);

            // Only items being shown are tinted; hiding leaves the icon as it is.
            if (shouldShow) {
                // Tint items that can be tinted
                if (item.getItemId() != R.id.menu_flip_compose && (item.getItemId() != R.id.menu_like || !item.isChecked())) {
                    Drawable icon = item.getIcon();
                    if (icon != null) {
                        item.setIcon(ColorUtil.tintDrawable(icon, useGrayIcons ? ContextCompat.getColor(getContext(), R.color.nav_gray) : inverted ? Color.WHITE : Color.BLACK));
                    }
                }
            }
        }
    }

    public final void setMenuItemTitle(int id, String title) {
        MenuItem item = getMenu().findItem(id);

        // Unknown ids are ignored.
        if (item != null) {
            item.setTitle(title);
        }
    }

    public void setFollowButtonVisibility(int visibility) {
        if (hasFollowButton()) {
            getFollowButton().setVisibility(visibility);
        }
    }

    public final void tintMenuIcons() {
        Menu menu = getMenu();
        // Walks top-level items only; items inside submenus keep their icons.
        for (int i = 0, len = menu.size(); i < len; i++) {
            MenuItem item = menu.getItem(i);

            // Tint items that can be tinted
            if (item.getItemId() != R.id.menu_flip_compose && (item.getItemId() != R.id.menu_like || !item.isChecked())) {
                Drawable icon = item.getIcon();
                if (icon != null) {
                    // Gray when useGrayIcons is set, otherwise white on an inverted toolbar and
                    // black on a regular one.
                    item.setIcon(ColorUtil.tintDrawable(icon, useGrayIcons ? ContextCompat.getColor(getContext(), R.color.nav_gray) : inverted ? Color.WHITE : Color.BLACK));
                }
            }
        }
    }

    public final void addSectionHomeButton(final Section section, final String from, String customTitle) {
        // Needs a non-null activity, since both the inflater and the click handler use it.
        int layout = this.inverted ? R.layout.actionbar_home_button_sstream_inverted : R.layout.actionbar_home_button_sstream;
        Button sectionHomeButton = (Button) activity.getLayoutInflater().inflate(layout, this, false);

        // The autofit helper keeps the section title on one line by shrinking it between 14 and 11
        // dp.
        me.grantland.widget.AutofitHelper autoFitHelper = me.grantland.widget.AutofitHelper.create(sectionHomeButton);
        autoFitHelper.setMaxLines(1);
        // Unit 1 is dip, so 14 dp at a density of 2.0 gives 28 px.
        autoFitHelper.setMaxTextSize(1, 14.0F);
        autoFitHelper.setMinTextSize(1, 11.0F);

        // customTitle, when given, replaces the section's own display title.
        sectionHomeButton.setText(customTitle != null ? customTitle : section.getDisplayTitle());
        // Vertical padding is zeroed while the layout's left and right padding is kept.
        sectionHomeButton.setPadding(sectionHomeButton.getPaddingLeft(), 0, sectionHomeButton.getPaddingRight(), 0);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.CENTER_VERTICAL);
        // Index 0 puts the button first among the toolbar's children.
        this.addView(sectionHomeButton, 0, params);

        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the section by its remote id, then finishes this activity with the
                // switch-app animation, so back does not return here.
                Intent intent = NavigationHelper.createSectionIntent(activity, section.tocSection.getRemoteid(), from);
                intent.putExtra("launched_by_flipboard_activity", false);
                intent.putExtra("launched_by_sstream", true);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.switch_app_in, R.anim.switch_app_out);
                activity.finish();
            }
        };

        // Both the button and the navigation icon open the section
        sectionHomeButton.setOnClickListener(listener);
        // Replaces the back-button listener set by updateNavigation, so the navigation icon now
        // opens the section instead of going back.
        this.setNavigationOnClickListener(listener);

        // The spinner is removed for good; later getLoadingIndicator calls throw.
        if (hasLoadingIndicator()) {
            this.removeView(loadingIndicator);
            loadingIndicator = null;
        }
    }


    // Divider paint

    public void setDividerEnabled(boolean dividerEnabled) {
        // Disabling also refreshes the paint and invalidates, so the divider is gone on the next
        // draw.
        this.dividerEnabled = dividerEnabled;
        updateDividerPaint();
    }

    private void updateDividerPaint() {
        dividerPaint.setColor(dividerColor);
        // invalidate triggers a redraw, so dispatchDraw picks up the new color and enabled state.
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the divider lies on top of them.
        super.dispatchDraw(canvas);

        if (dividerEnabled) {
            // The line is one pixel tall at the bottom edge inside padding, shifted by scroll; for
            // height 56, no padding and no scroll it spans y 55 to 56, and with width 400 and
            // inset 16 it spans x 16 to 384.
            final float y = this.getScrollY() + this.getHeight() - getPaddingBottom() - 1;
            canvas.drawRect(this.getScrollX() + dividerInset, y,
                    this.getWidth() + this.getScrollX() - dividerInset, y + 1.0f, dividerPaint);
        }
    }


    // Social actions

    public final void setupSocialActions(final Section section,
                                         FeedItem item,
                                         boolean canComment,
                                         final FeedItem shareItem,
                                         final String from) {
        // Likes apply to itemForFlipboardLike, replies to the primary item of item, and share,
        // flip and save to shareItem; each menu entry is kept or removed by the matching
        // capability check.
        final FeedItem itemForFlipboardLike = item.getItemForFlipboardLike();
        final FeedItem originalItem = item;
        // Titles and icons for share, like and reply all come from this one config service.
        final ConfigService service = FlipboardManager.instance.getConfigService("flipboard");
        // Keeps the like icon in step with the item's liked state; it looks the item up by id each
        // time, so it does nothing once the like item has been removed.
        commentaryObserver = new FeedItem.CommentaryChangedObserver() {
            public final void onCommentaryChanged(FeedItem feedItem) {
                MenuItem likeItem = getMenu().findItem(R.id.menu_like);
                if (likeItem != null) {
                    boolean isLiked = feedItem.isLiked();
                    likeItem.setIcon(getLikeIcon(service, isLiked));
                }
            }
        };
        FlipboardManager.instance.getUser();
        // When social features are off, the social share and like items are removed below.
        boolean isUserAllowedForSocialSharing = SectionManager.isSocialEnabled();
        Menu menu = this.getMenu();

        // Inflate the social action items
        this.activity.getMenuInflater().inflate(R.menu.social_actions, menu);

        // Kept only when social is enabled and the item can be shared on this service; its title
        // is the capitalised singular share string.
        if (isUserAllowedForSocialSharing && shareItem.canShare(service)) {
            String singularShareString = MathUtil.capitalize(service.singularShareItemString());
            menu.findItem(R.id.menu_share_social)
                    .setTitle(singularShareString)
                    .setIcon(FlipboardUtils.getShareIcon(service));
        } else {
            menu.removeItem(R.id.menu_share_social);
        }

        // Hide the share item if the item's link cannot be shared
        if (!shareItem.getCanShareLink()) {
            // With a shareable link and handlingPlatformThread set, the system share item keeps
            // its place but gets a different icon, and its click goes to
            // FacebookMessengerProxy.shareToMessenger below.
            menu.removeItem(R.id.menu_share_system);
        } else if (FacebookMessengerProxy.handlingPlatformThread) {
            MenuItem shareItemSystem = menu.findItem(R.id.menu_share_system);
            if (shareItemSystem != null) {
                shareItemSystem.setIcon(R.drawable.actionbar_facebook_messenger);
            }
        }

        if (isUserAllowedForSocialSharing && itemForFlipboardLike != null) {
            boolean isLiked = itemForFlipboardLike.isLiked();
            MenuItem menuItem = menu.findItem(R.id.menu_like);
            Context context = activity;
            String socialActionTitle;
            // likeActionType picks the label; an unknown or missing type falls back to the generic
            // like label.
            if (service.likeActionType != null) {
                switch (service.likeActionType) {
                    case "favorite":
                        socialActionTitle = context.getString(R.string.social_action_favorite);
                        break;
                    case "star":
                        socialActionTitle = context.getString(R.string.social_action_star);
                        break;
                    case "plusOne":
                        socialActionTitle = context.getString(R.string.social_action_plusone);
                        break;
                    default:
                        socialActionTitle = context.getString(R.string.social_action_like);
                        break;
                }
            } else {
                socialActionTitle = context.getString(R.string.social_action_like);
            }

            // The checked state mirrors isLiked, which tintMenuIcons reads to leave a liked icon
            // untinted.
            menuItem.setTitle(MathUtil.capitalize(socialActionTitle))
                    .setIcon(getLikeIcon(service, isLiked))
                    .setChecked(isLiked);

            // The observer is added only when the toolbar is attached to a window and removed on
            // detach, so the icon follows like changes only while attached.
            addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    itemForFlipboardLike.addObserver(commentaryObserver);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    itemForFlipboardLike.removeObserver(commentaryObserver);
                }
            });
        } else {
            menu.removeItem(R.id.menu_like);
        }

        // Replying needs both the primary item's permission and the caller's canComment flag.
        if (originalItem.getPrimaryItem().getCanReply() && canComment) {
            menu.findItem(R.id.menu_comment)
                    .setIcon(FlipboardUtils.getReplyIcon(service));
        } else {
            menu.removeItem(R.id.menu_comment);
        }

        // The flip item uses the same link check as the system share item.
        if (shareItem.getCanShareLink()) {
            menu.findItem(R.id.menu_flip)
                    .setTitle(MathUtil.capitalize(this.getResources().getString(R.string.add_button)));
        } else {
            menu.removeItem(R.id.menu_flip);
        }

        if (!shareItem.canSaveImage()) {
            menu.removeItem(R.id.menu_save_image);
        }

        // Added after the constructor's listener, so it sits ahead of it in dispatch order;
        // unknown ids fall through with false.
        this.addMenuListener(new OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch(item.getItemId()) {
                    case R.id.menu_share_social:
                        SocialHelper.shareToServices(activity, section, shareItem, from);
                        break;
                    case R.id.menu_like:
                        if (itemForFlipboardLike != null) {
                            SocialHelper.likeOnFlipboard(activity, section, shareItem, itemForFlipboardLike, from);
                        }
                        break;
                    case R.id.menu_comment:
                        SocialHelper.openComments(originalItem, section, activity, "detail_button");
                        break;
                    case R.id.menu_flip:
                        boolean fromDetailView = true;
                        SocialHelper.flipItem(activity, activity.getContentView(), section, shareItem,
                                fromDetailView ? "detail" : "social_card");
                        break;
                    case R.id.menu_save_image:
                        SaveImageHelper.saveImage(activity, shareItem, section);
                        break;
                    case R.id.menu_share_system:
                        // Same flag as the icon swap above, so the icon and the action match.
                        if (FacebookMessengerProxy.handlingPlatformThread) {
                            FacebookMessengerProxy.shareToMessenger(section, shareItem);
                        } else {
                            SocialHelper.shareItem(activity, shareItem, section, from);
                        }
                        break;
                    default:
                        return false;
                }

                return true;
            }
        });

        // Tints the new icons last; the checked like item is skipped, so its brand red stays.
        tintMenuIcons();
    }

         /**
          * Liked icons are brand red in any style; otherwise gray, white or black by the same rule
          * as other menu icons.
          */
         final Drawable getLikeIcon(ConfigService service, boolean isLiked) {
            int color = isLiked ? ContextCompat.getColor(getContext(), R.color.brand_red) : (useGrayIcons
                    ? ContextCompat.getColor(getContext(), R.color.nav_gray)
                    : (inverted ? Color.WHITE : Color.BLACK));

            // mutate gives the drawable its own state, so tinting it does not recolor other uses
            // of the same resource.
            Drawable likeIcon = ResourcesCompat.getDrawable(getResources(), FlipboardUtils.getLikeIcon(service, isLiked), null).mutate();
            ColorUtil.tintDrawable(likeIcon, color);

            return likeIcon;
         }

         // Private helpers

         final List<OnMenuItemClickListener> menuListeners = new ArrayList<>();
         /**
          * Dispatches each menu click to menuListeners in list order, newest first; it returns
          * true as soon as one handles the item and false when the list is empty or none does.
          */
         private final OnMenuItemClickListener menuItemListener = new OnMenuItemClickListener() {
             @Override
             public final boolean onMenuItemClick(MenuItem item) {
                 boolean isHandled = false;

         // Notify each registered listener until one of them has indicated that the
         // click/hit event has been handled.
         for (OnMenuItemClickListener listener : menuListeners) {
             // Once a listener returns true, the listeners after it in the list are not asked.
             isHandled = listener.onMenuItemClick(item);
             if (isHandled) {
                 break;
             }
         }

         return isHandled;
    }
    };

    // Menu and other item listeners

    /**
     * Adds a listener that will be called first for each onMenuItemClick.
     */
    public final void addMenuListener(OnMenuItemClickListener listener) {
        // Inserting at index 0 gives newest-first order: after initialize adds A and
        // setupSocialActions adds B, the list is [B, A], so B is asked first.
        menuListeners.add(0, listener);
    }

    /**
     * Only the internal dispatcher is installed; other listeners are added with addMenuListener.
     */
    @Override
    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        // Any other listener is dropped without notice; addMenuListener is the way to receive
        // clicks.
        if (listener == menuItemListener) {
            super.setOnMenuItemClickListener(listener);
        }
    }

    private static Context createThemedContext(Context context, AttributeSet attrs, int defStyle) {
        // Reads the FLToolbar attributes from the unthemed context, before any styled attribute
        // reaches the fields.
        TypedArray attrArray = context.obtainStyledAttributes(attrs, AppAttributes.ToolbarStyleable.FLToolbar, defStyle, 0);
        // Indices 0 and 1 of the styleable array are read as inverted and tablet footer.
        boolean inverted = attrArray.getBoolean(0, false);
        boolean tabletFooter = attrArray.getBoolean(1, false);

        attrArray.recycle();

        int toolBarStyle = R.style.FLToolbar_Regular;
        // Tablet footer wins over inverted: both true give the tablet footer style, and neither
        // gives the Regular style.
        if (tabletFooter) {
            toolBarStyle = R.style.FLToolbar_TabletFooter;
        } else if (inverted) {
            toolBarStyle = R.style.FLToolbar_Inverted;
        }

        int colorTheme = toolBarStyle;
        // getContext() on the view then returns this wrapper, so children built from it use the
        // chosen style, while initialize still receives the original context for the activity
        // lookup.
        return new ContextThemeWrapper(context, colorTheme);
    }

    /**
     * Does nothing.
     */
    public static void noOp() {
    }

}
