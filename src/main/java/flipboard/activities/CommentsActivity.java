/*
 * Shows the comments on one feed item, in a bottom sheet on phones and a panel on tablets, and
 * posts new comments and replies. onCreate reads the section and item ids from the launch intent,
 * resolves the item, picks the ConfigService that decides which account is needed, and wires the
 * CommentsView, the CommentaryHandler and the mention input to the item's primary item.
 * addNewComment either asks for a login or sends the comment off the main thread and reloads the
 * list on success. prefillMentions fills the input with @mentions at start and after each send.
 * finish stores unsent text in CommentsView's static cache, and onCreate restores it when the same
 * item object is reopened.
 */
package flipboard.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;

import butterknife.BindDimen;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.jakewharton.rxbinding.widget.RxTextView;

import flipboard.app.AppInfo;
import flipboard.app.R;
import flipboard.gui.CommentsView;
import flipboard.gui.FLMentionEditText;
import flipboard.gui.SocialItemPreview;
import flipboard.gui.comments.CommentaryHandler;
import flipboard.gui.comments.CommentaryMode;
import flipboard.io.NetworkManager;
import flipboard.model.AdMetricValues;
import flipboard.model.Commentary;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.FlapObjectResult;
import flipboard.service.Account;
import flipboard.service.AdMetrics;
import flipboard.service.AppConfig;
import flipboard.service.DialogHelper;
import flipboard.service.FeedItemCache;
import flipboard.service.FlapRequests;
import flipboard.service.FlipboardManager;
import flipboard.service.ItemResolver;
import flipboard.service.Section;
import flipboard.toolbox.MathUtil;
import flipboard.toolbox.StringUtil;
import flipboard.toolbox.ViewUtil;
import flipboard.toolbox.events.AndroidObservables;
import flipboard.toolbox.events.DefaultSubscriber;
import flipboard.usage.AdUtils;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.ImageManager;
import flipboard.util.NavigationHelper;
import flipboard.util.PromptDialogs;
import flipboard.util.SocialHelper;
import flipboard.util.VideoLauncher;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public final class CommentsActivity extends FlipboardActivity {

    @BindView(R.id.input)
    FLMentionEditText input;

    @BindView(R.id.fab)
    FloatingActionButton fab;

    @BindView(R.id.input_container)
    View inputContainer;

    @BindDimen(R.dimen.container_margin)
    int containerMargin;

    /**
     * Found in or added to the user's sections in onCreate; a null value at the end of setup makes
     * the activity finish at once.
     */
    Section section;
    /**
     * Looked up by itemId in section and passed through ItemResolver.resolve; the preview, ad
     * metrics and draft cache all use this object.
     */
    FeedItem item;
    boolean showPreview;
    CommentsView commentsView;
    CommentaryHandler commentaryHandler;
    //The primary item for social carding
    FeedItem primaryItem;
    String itemId;
    String fromUser;
    /**
     * Chosen in onCreate from the primary item; its id names the account addNewComment needs, and
     * its defaultShareTextEnabled flag turns on mention prefill.
     */
    ConfigService config;

    @BindDimen(R.dimen.actionbar_size)
    int actionbarSize;

    /**
     * The item is stored in FeedItemCache before the intent is built. Only "sid", "item_id_string"
     * and "flipboard_nav_from" are set here; onCreate also reads "from_user", "show_preview" and
     * "show_keyboard", which default to null, false and false when absent.
     */
    public static Intent createIntent(Context context, Section section, FeedItem item, String navFrom) {
        FeedItemCache.put(item);
        Intent intent = new Intent(context, CommentsActivity.class);
        intent.putExtra("sid", section.tocSection.getRemoteid());
        intent.putExtra("item_id_string", item.getIdString());
        intent.putExtra("flipboard_nav_from", navFrom);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        defaultBehaviorEnabled = false;
        setContentView(R.layout.comments_screen);

        //Inflate content views
        ViewStub viewLayoutStub = (ViewStub) findViewById(R.id.comments_content_stub);
        // The stub must be inflated before ButterKnife.bind, so the @BindView fields can be found
        // in whichever layout was chosen.
        viewLayoutStub.setLayoutResource(AppInfo.isPhone() ? R.layout.comments_content : R.layout.commentary_view);
        viewLayoutStub.inflate();

        if (AppInfo.isTablet2()) {
            setFinishOnTouchOutside(false);
        }

        ButterKnife.bind(this);
        setupViews();

        Intent intent = getIntent();

        String sectionId = intent.getStringExtra("sid");

        if (sectionId != null) {
            section = flipboardManager.getUser().getSection(sectionId);
            // An id that is not among the user's sections still gets a Section, registered with
            // the user so later lookups by this id find the same object.
            if (section == null) {
                section = new Section(sectionId, null, null, "flipboard", null, false);
                FlipboardManager.instance.getUser().addSection(section);
            }
        }

        fromUser = intent.getStringExtra("from_user");

        // A non-empty from_user turns the hint into a reply prompt, and the same value is passed
        // to loadComments here and after each successful post.
        if (!TextUtils.isEmpty(fromUser)) {
            input.setHint(String.format(getString(R.string.reply_to_user_button_title), fromUser));
        }

        itemId = intent.getStringExtra("item_id_string");

        if (itemId != null && section != null) {
            item = section.findItemById(itemId);
            item = ItemResolver.resolve(item);
        }

        // Both objects are required; if either is missing the else branch at the end finishes the
        // activity without building any UI.
        if (item != null && section != null) {
            primaryItem = item.getPrimaryItem();
            // Items with social context or from Google Reader are commented on through the primary
            // item's own service; all other items go through the "flipboard" service.
            if (item.hasSocialContext() || item.isGoogleReaderItem()) {
                config = FlipboardManager.getConfigService(primaryItem.getService());
            } else {
                config = FlipboardManager.getConfigService("flipboard");
            }


            if (primaryItem.getCanReply()) {
                inputContainer.setVisibility(View.VISIBLE);
                // Posted so it runs after layout, when fab.getMeasuredWidth() is known. Right
                // padding grows by the FAB width plus the margin, so typed text does not run under
                // the button.
                input.post(new Runnable() {
                    @Override
                    public void run() {
                        //padding right for FAB
                        input.setPadding(input.getPaddingLeft(), input.getPaddingTop(), input.getPaddingRight() + fab.getMeasuredWidth() + containerMargin, input.getPaddingBottom());
                    }
                });
                // Prefill compose with mentions
                prefillMentions();
            } else {
                inputContainer.setVisibility(View.GONE);
                fab.setVisibility(View.GONE);
            }

            showPreview = intent.getBooleanExtra("show_preview", false);

            //Phone
            BottomSheetLayout bottomSheetLayout = AppInfo.isPhone() ? (BottomSheetLayout) findViewById(R.id.comments_bottomsheet) : null;

            // On phones the view is inflated with the bottom sheet as parent only for layout
            // params (attach is false) and is passed to the sheet later; on tablets it already
            // lives in the inflated layout.
            commentsView = (CommentsView) (AppInfo.isPhone() ?
                    getLayoutInflater().inflate(R.layout.commentary_view, bottomSheetLayout, false) :
                    findViewById(R.id.comments_view_global));

            commentaryHandler = new CommentaryHandler(input);
            input.setup(this, primaryItem.getService(), commentaryHandler);

            // Bind the comments view to the section, item and handler
            commentsView.section = section;
            FeedItem commentsItem = item.getPrimaryItem();
            commentsView.item = commentsItem;
            commentsView.commentaryHandler = commentaryHandler;
            // Registers the view as the commentary observer of the primary item, so changes to
            // that item's commentary reach the view.
            commentsItem.addObserver((FeedItem.CommentaryChangedObserver) commentsView);
            if (!commentsItem.hasSocialContext() && !commentsItem.isGoogleReaderItem()) {
                commentsView.configService = FlipboardManager.getConfigService("flipboard");
            } else {
                commentsView.configService = FlipboardManager.getConfigService(commentsItem.getService());
            }
            // The preview card appears only when the caller asked for it and the item is not a
            // status post.
            if (showPreview && !item.isStatus()) {
                commentsView.getPreview().setVisibility(View.VISIBLE);
                SocialItemPreview preview = commentsView.getPreview();
                if (item != null) {
                    preview.titleView.setText(item.getTitle());
                    preview.sourceView.setText(item.getSourceDomain());
                    String imageUrl;
                    if (item.getAvailableImage() != null) {
                        preview.imageView.setVisibility(View.VISIBLE);
                        // Asks for the image URL that best fits the preview's measured size; a
                        // null image or an empty URL both fall back to the default magazine image
                        // from the settings.
                        imageUrl = item.getAvailableImage().getBestFitUrl(preview.getMeasuredWidth(), preview.getMeasuredHeight());
                        if (TextUtils.isEmpty(imageUrl)) {
                            imageUrl = AppConfig.getSettings().DefaultMagazineImageURLString;
                        }
                    } else {
                        imageUrl = AppConfig.getSettings().DefaultMagazineImageURLString;
                    }
                    ImageManager.with(preview.getContext()).load(imageUrl).into(preview.imageView);
                }
            } else {
                commentsView.getPreview().setVisibility(View.GONE);
            }
            commentsView.loadComments(false, fromUser);

            commentsView.setPreviewClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Activity activity = CommentsActivity.this;
                    FeedItem feedItem = item;
                    FeedItemCache.put(feedItem);
                    // Opens the first section link when the item is a section with at least one
                    // link, plays videos directly, and otherwise wraps the item in a new Section.
                    // That section is added to the user only when no section with its remote id
                    // exists, and then the detail view is opened.
                    if (feedItem.isSection() && feedItem.getSectionLinks() != null && feedItem.getSectionLinks().size() > 0) {
                        NavigationHelper.openSectionLink(activity, feedItem.getSectionLinks().get(0), "social_card");
                    } else if (feedItem.isVideo()) {
                        VideoLauncher.openVideo(activity, null, feedItem, true);
                    } else {
                        Section section = new Section(feedItem);
                        if (FlipboardManager.instance.getUser().getSection(section.tocSection.getRemoteid()) == null) {
                            FlipboardManager.instance.getUser().addSection(section);
                        }
                        activity.startActivity(NavigationHelper.createDetailIntent(activity, feedItem.getId(), section.tocSection.getRemoteid(), false, false, "social_card"));
                    }
                }
            });

            final RecyclerView commentaryRecyclerView = commentsView.getCommentaryRecyclerView();
            final int initialPaddingBottom = inputContainer.getPaddingBottom();
            //When input layout has been laid out, add padding to content bottom so the input doesn't cover it
            inputContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Bottom padding is the original input padding plus the input container's
                    // height plus half the FAB. For example 8 + 120 + 56/2 = 156 px, so the last
                    // comment can scroll above the input and the half of the FAB that sits over
                    // the list.
                    commentaryRecyclerView.setPadding(commentaryRecyclerView.getPaddingLeft(), commentaryRecyclerView.getPaddingTop(), commentaryRecyclerView.getPaddingRight(), initialPaddingBottom + v.getMeasuredHeight() + fab.getMeasuredHeight()/2);
                }
            });

            CommentsView.CommentCache commentCache = CommentsView.getCommentCache();
            if (commentCache != null) {
                // Compare the actual item object
                if (commentCache.item == item) {
                    input.setText(commentCache.text);
                    commentaryHandler.setReplyItem(commentCache.replyTarget);
                }
            }

            //Bottom Sheet
            if (bottomSheetLayout != null) {
                // The sheet peeks at two thirds of the screen height, for example 1280 px on a
                // 1920 px screen. The FAB starts fully transparent and fades in as the sheet
                // rises.
                bottomSheetLayout.setPeekSheetTranslation(flipboard.toolbox.AndroidUtil.getScreenHeight() * 2 / 3);
                bottomSheetLayout.setShouldDimContentView(true);
                fab.setAlpha(0f);

                final BottomSheetLayout finalBottomsheet = bottomSheetLayout;
                // Posted so the sheet hands over commentsView only after the sheet layout has been
                // laid out.
                bottomSheetLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        finalBottomsheet.a(commentsView, new com.flipboard.bottomsheet.a_2() {
                            @Override
                            public void a(float currentPosition, float maxPosition, BottomSheetLayout parent, View sheet) {
                                if (inputContainer.getVisibility() != View.GONE) {
                                    // percent is the sheet position as a share of its maximum,
                                    // clamped to 0..1. At 0 the input container is shifted down by
                                    // its full height and the FAB by half its height, out of view.
                                    // At 1 both offsets are 0, and the FAB alpha follows percent.
                                    float percent = MathUtil.clamp(currentPosition / maxPosition, 0f, 1f);
                                    inputContainer.setTranslationY((inputContainer.getHeight() - inputContainer.getHeight() * percent));
                                    fab.setTranslationY((fab.getHeight() - fab.getHeight() * (0.5f + percent / 2f)));
                                    // Use a hardware layer for the FAB only while the sheet is between its end positions.
                                    if (currentPosition == 0 || currentPosition == parent.getHeight()) {
                                        ViewUtil.setLayerType(fab, View.LAYER_TYPE_NONE);
                                    } else {
                                        ViewUtil.setLayerType(fab, View.LAYER_TYPE_HARDWARE);
                                    }
                                    fab.setAlpha(percent);
                                }
                            }
                        });
                    }
                });

                bottomSheetLayout.a(new BottomSheetLayout.c_2() {
                    @Override
                    public void a(int state) {
                        // When the sheet reports this state the activity finishes and passes this
                        // listener to the sheet's b method, so the callback does not run again.
                        if (state == BottomSheetLayout.d_2.a) {
                            finish();
                            finalBottomsheet.b(this);
                        }
                    }
                });
            }


            String navFrom = getIntent().getStringExtra("flipboard_nav_from");
            // Logs a social_card_view event for the section and primary item, tagged with the
            // screen the user came from.
            AdUtils.createUsageEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.social_card_view, section, primaryItem, null)
                    .set(UsageEvent.CommonEventData.nav_from, navFrom)
                    .submit();

            final AccelerateInterpolator interpolator = new AccelerateInterpolator();
            // Maps each text change to whether the input is empty, and distinctUntilChanged passes
            // on only changes between empty and non-empty. The FAB therefore scales to 0 when the
            // input is cleared and back to 1 on the first character, each in a 200 ms accelerating
            // animation. The stream is composed with the activity binding from AndroidObservables.
            RxTextView.textChanges(input)
                    .map(new Func1() {
                        @Override
                        public Object call(Object text) {
                            return TextUtils.isEmpty((CharSequence) text);
                        }
                    })
                    .distinctUntilChanged()
                    .compose(AndroidObservables.bindActivity(this))
                    .subscribe(isEmpty -> fab.animate().setInterpolator(interpolator).scaleX(!(Boolean) isEmpty ? 1 : 0).scaleY(!(Boolean) isEmpty ? 1 : 0).setDuration(200L).start());

            // Only when the launcher asked for it is the input focused and the soft keyboard
            // forced visible.
            if (intent.getBooleanExtra("show_keyboard", false)) {
                this.input.requestFocus();
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
        } else {
            finish();
        }
    }

    /**
     * Prefills the input with @mentions of the item's author and of the users in its section links,
     * skipping the user's own Twitter screen name and any name already mentioned.
     */
    private void prefillMentions() {
        // Hide the keyboard and reset the input.
        ViewUtil.hideKeyboard(this);
        input.reset();

        // Clear any prior state.
        final Editable text = input.getText();
        // Both the reset and the clear run before the flag check below, so when prefill is
        // disabled the input simply ends up empty.
        if (text != null) {
            text.clear();
        }
        if (config.defaultShareTextEnabled) {
            final FeedItem item = primaryItem;
            // The set keeps out duplicates and the user's own name. add returns false for a name
            // already present, so the author and each section-link user are mentioned once, in
            // order. For example, an author "ann" and links "bob" and "ann" give "@ann @bob ".
            Set<String> alreadyMentioned = new HashSet<>();

            // Exclude our own account first.
            Account twitterAccount = FlipboardManager.instance.getUser().getAccount("twitter");
            if (twitterAccount != null) {
                alreadyMentioned.add(twitterAccount.userService.getScreenname());
            }
            // Create the initial text state with mentions.
            StringBuilder mentionText = new StringBuilder();
            if (item.getAuthorUsername() != null) {
                final String username = item.getAuthorUsername();
                if (alreadyMentioned.add(username)) {
                    mentionText.append(StringUtil.format("@%s ", username));
                }
            }
            if (item.getSectionLinks() != null) {
                for (FeedSectionLink sectionLink : item.getSectionLinks()) {
                    if (sectionLink.username != null) {
                        final String username = sectionLink.username;
                        if (alreadyMentioned.add(username)) {
                            mentionText.append(StringUtil.format("@%s ", username));
                        }
                    }
                }
            }

            // Set the value on the input and set the selection to the end.
            final String startText = mentionText.toString();
            input.setText(startText);
            input.setSelection(startText.length());
        }
    }

    @OnClick(R.id.fab)
    public void addNewComment() {
        // With no account for the current service, the flipboard service shows the sign-in prompt
        // and other services run a login flow. A successful login only replaces config; nothing is
        // posted, so the user taps the FAB again.
        if (flipboardManager.getUser().getAccount(config.id) == null) {
            if ("flipboard".equals(config.id)) {
                PromptDialogs.showSignInPrompt(this, "social_card_view");
            } else {
                SocialHelper.loginThenCallback(CommentsActivity.this, config, new SocialHelper.LoginCallback() {
                    @Override
                    public void onLoginResult(boolean success, ConfigService service) {
                        if (success) { // should now be logged in.
                            config = service;
                        }
                    }
                });
            }
        } else {
            // User should be logged in now, let's post a comment.

            final List mentions = input.getMentions();
            final String strippedTextFromInput = input.getStrippedText();
            final String inputText = strippedTextFromInput;

            // A reply target set in the handler takes the comment; otherwise it goes to the
            // primary item.
            final FeedItem comment = commentaryHandler.replyItem == null ? primaryItem : this.commentaryHandler.replyItem;
            String parentCommentId = null;
            if (this.commentaryHandler.mode == CommentaryMode.REPLY) {
                final Commentary commentToReplyTo = this.commentaryHandler.replyComment;
                if (commentToReplyTo != null) {
                    // Use the original parentCommentId if it exists, otherwise the Commentary.id.
                    parentCommentId = commentToReplyTo.parentCommentId == null ? commentToReplyTo.id : commentToReplyTo.parentCommentId;
                }
            }

            // The request runs on the IO scheduler, and its result and errors are delivered on the
            // main thread, where the dialogs and view updates run.
            FlapRequests.getClient2().comment(comment.getSocialId(), String.valueOf(inputText), mentions, parentCommentId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new DefaultSubscriber() {
                        @Override
                        public void onError(Throwable e) {
                            // reply to failed
                            String message;
                            String title;
                            // Both branches use the same title; only the message changes, a
                            // generic error when the network is up and an offline notice when it
                            // is not.
                            if (NetworkManager.isNetworkAvailable()) {
                                // show generic error here instead of Connectivity error
                                message = getString(R.string.reply_to_error_generic);
                                title = getString(R.string.social_action_reply_to_error_title);
                            } else {
                                message = getString(R.string.reply_to_error_offline);
                                title = getString(R.string.social_action_reply_to_error_title);
                            }
                            DialogHelper.showError(CommentsActivity.this, title, message, false);
                        }

                        @Override
                        public void onNext(Object result) {
                            FlapObjectResult flapObjectResult = (FlapObjectResult) result;
                            if (flapObjectResult.success) {
                                // tap_count records how many mentions the posted comment had.
                                AdUtils.createUsageEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.comment, section, primaryItem, primaryItem.getService())
                                        .set(UsageEvent.CommonEventData.tap_count, Integer.valueOf(mentions.size()))
                                        .submit();
                                AdMetricValues adMetricValues = item.getAdMetricValues();
                                if (adMetricValues != null) {
                                    AdMetrics.track(adMetricValues.comment, item.getFlintAd(), true);
                                }
                                // Passes true to reload the list with the new comment, using the
                                // same from_user as the first load.
                                commentsView.loadComments(true, getIntent().getStringExtra("from_user"));
                            } else if (flapObjectResult.result != null && "relogin".equals(((Map) flapObjectResult.result).get("action"))) {
                                Intent intent = new Intent(CommentsActivity.this, ServiceLoginActivity.class);
                                intent.putExtra("service", config.getService());
                                intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginRelogin");
                                startActivity(intent);
                            } else {
                                DialogHelper.showError(CommentsActivity.this, getString(R.string.social_action_reply_to_error_title), getString(R.string.reply_to_error_generic), false);
                            }
                        }
                    });

            // Runs right after the request is subscribed, without waiting for its result, so the
            // input is reset and refilled with mentions while the post is still in flight.
            prefillMentions();
        }
    }

    @Override
    public String getUsageSource() {
        return "social_card";
    }

    @Override
    public void finish() {
        super.finish();
        // Non-empty text is cached with the current item and reply target, and an empty input
        // clears the cache. Only one draft is kept across all items.
        if (!input.getText().toString().isEmpty()) {
            CommentsView.setCommentCache(new CommentsView.CommentCache(item, input.getStrippedText(), this.commentaryHandler.replyItem));
        } else {
            CommentsView.setCommentCache(null);
        }
        // On phones the close animation is turned off.
        if (AppInfo.isPhone()) {
            overridePendingTransition(0, 0);
        }
    }
}
