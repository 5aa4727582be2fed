/*
 * Shows a follow control for one Section, where a ViewFlipper displays either a follow button or a
 * following icon, and turns taps into follow, unfollow or login prompts. Each constructor inflates
 * the layout into this view, gives both inner buttons click listeners that receive this view, and
 * sets fade animations on the flipper. setSection must be called first: setFollowing and the
 * attach-time sync both do nothing while the section is null. Once attached, the view listens to
 * the user's event bus and keeps the flipper matched to that section's followed state.
 */
package flipboard.gui

import android.content.Context
import android.support.v4.app.DialogFragment
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.ViewFlipper
import flipboard.activities.FlipboardActivity
import flipboard.app.AppInfo
import flipboard.app.R
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.gui.dialog.ConfirmDialogListener
import flipboard.model.Ad
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionManager
import flipboard.toolbox.ObservableUtil
import flipboard.toolbox.StringUtil
import flipboard.util.NavigationHelper
import flipboard.util.bindToView
import rx.functions.Action1

class FollowButton : FrameLayout {

    /**
     * Each bound id belongs to the follow_button layout, which every constructor inflates before
     * touching these views.
     */
    private val followButton: TextView by bindView(R.id.follow_button_internal)

    private val followingButton: FLChameleonImageView by bindView(R.id.following_button_internal)

    private val followingButtonFlipper: ViewFlipper by bindView(R.id.follow_button_flipper)

    private var section: Section? = null
    private var clickListener : OnClickListener? = null
    /**
     * from and ad are passed unchanged to the follow and unfollow calls, and from is also passed
     * to the home navigation in the login prompt.
     */
    var from: String? = null
    var ad: Ad? = null

    /**
     * Passing true for attachToRoot places the inflated views under this FrameLayout.
     */
    constructor(context: Context) : super(context) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.follow_button, this, true)

        followButton.setOnClickListener(FollowClickListener(this))
        followingButton.setOnClickListener(FollowingClickListener(this))

        followingButtonFlipper.inAnimation = AnimationUtils.loadAnimation(AppInfo.instance.getApplication(), R.anim.fade_in)
        followingButtonFlipper.outAnimation = AnimationUtils.loadAnimation(AppInfo.instance.getApplication(), R.anim.fade_out)
    }

    constructor(context: Context, attr: AttributeSet) : super(context, attr) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.follow_button, this, true)

        followButton.setOnClickListener(FollowClickListener(this))
        followingButton.setOnClickListener(FollowingClickListener(this))

        followingButtonFlipper.inAnimation = AnimationUtils.loadAnimation(AppInfo.instance.getApplication(), R.anim.fade_in)
        followingButtonFlipper.outAnimation = AnimationUtils.loadAnimation(AppInfo.instance.getApplication(), R.anim.fade_out)
    }

    constructor(context: Context, attrs: AttributeSet, i: Int) : super(context, attrs, i) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.follow_button, this, true)

        followButton.setOnClickListener(FollowClickListener(this))
        followingButton.setOnClickListener(FollowingClickListener(this))

        followingButtonFlipper.inAnimation = AnimationUtils.loadAnimation(AppInfo.instance.getApplication(), R.anim.fade_in)
        followingButtonFlipper.outAnimation = AnimationUtils.loadAnimation(AppInfo.instance.getApplication(), R.anim.fade_out)
    }

    /**
     * When inverted is true, the paperbutton backgrounds and black follow text are used; otherwise
     * the follow_button background, white text and the darker following background are used.
     */
    fun setInverted(inverted: Boolean) {
        if (inverted) {
            followButton.setBackgroundResource(R.drawable.paperbutton_round)
            followButton.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.text_black))
            followingButton.setBackgroundResource(R.drawable.paperbutton_following)
            followingButton.setDefaultColorResource(R.color.separator_inverted)
        } else {
            followButton.setBackgroundResource(R.drawable.follow_button)
            followButton.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.text_white))
            followingButton.setBackgroundResource(R.drawable.paperbutton_following_dark)
            followingButton.setDefaultColorResource(R.color.grey_text_attribution)
        }
    }

    /**
     * A true argument follows the section at once. A false argument only opens a confirmation
     * dialog, and UnfollowDialogListener unfollows when the positive button is pressed. A profile
     * section viewed by a logged-out user gets a login prompt instead of either action. The
     * context must be a FlipboardActivity, because both dialogs are shown through it.
     */
    fun setFollowing(following: Boolean) {
        section?.let {
            if (section!!.isProfile && !FlipboardManager.instance.user.isLoggedIn()) {
                val activity = context as FlipboardActivity

                val dialog = AlertDialogFragment()
                dialog.setTitleId(R.string.login_alert_title)
                dialog.setMessageId(R.string.login_alert_follow_item_msg_format)
                dialog.setPositiveButtonId(R.string.ok_button)
                dialog.setNegativeButtonId(R.string.cancel_button)
                dialog.setListener(object : ConfirmDialogListener() {
                    override fun onPositiveButtonClicked(dialog: DialogFragment) {
                        NavigationHelper.openHome(activity, from)
                    }
                })
                dialog.show(activity.supportFragmentManager, "login")
            } else if (following) {
                // The section's follow metric value goes along with the call, or null if
                // metricValues is null.
                FlipboardManager.instance.user.followSection(it, from, it.metricValues?.follow, ad)
            } else {
                // Ask for confirmation; the unfollow itself happens in the dialog listener
                val confirm = AlertDialogFragment()
                confirm.setTitleId(R.string.remove_subscription_alert_title)
                confirm.setMessage(StringUtil.format(resources.getString(R.string.remove_subscription_alert_message), it.displayTitle))
                confirm.setPositiveButtonId(R.string.unfollow_button)
                confirm.setNegativeButtonId(R.string.cancel_button)
                confirm.setListener(UnfollowDialogListener(it))
                confirm.show(context as FlipboardActivity, "unfollow_confirmation")
                // saveSection runs as soon as the dialog is shown, before the user answers.
                FlipboardManager.instance.user.saveSection(it)
            }
        }
    }

    /**
     * The flipper is resynced first, because the followed state may have changed while the view
     * was detached. The view then subscribes to the four account events that can change that
     * state. In edit mode the subscription is skipped.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        section?.let { setFlipperChild(followingButtonFlipper, it.isFollowed()) }
        if (!isInEditMode) {
            bindToView(FlipboardManager.instance.user.eventBus
                    .filter(arrayOf(SectionManager.AccountEvent.SECTION_ADDED, SectionManager.AccountEvent.SECTION_REMOVED, SectionManager.AccountEvent.FOLLOWING_CHANGED, SectionManager.AccountEvent.SYNC_FAILED)), this)
                    .doOnNext(object : Action1<SectionManager.SectionEventData> {
                        override fun call(eventData: SectionManager.SectionEventData) {
                            // Inside run, tocSection and isFollowed refer to the event's section;
                            // it is matched to this view's section by remote id.
                            eventData.section?.run {
                                val sectionServerId = tocSection.remoteid
                                if (this@FollowButton.section?.matchesRemoteId(sectionServerId) == true) {
                                    // SYNC_FAILED leaves the flipper unchanged and only shows a
                                    // generic error toast.
                                    if (eventData.type === SectionManager.AccountEvent.SYNC_FAILED) {
                                        ToastUtil.showError(this@FollowButton.context as FlipboardActivity, this@FollowButton.resources.getString(R.string.generic_social_error_message_generic))
                                    } else {
                                        setFlipperChild(this@FollowButton.followingButtonFlipper, isFollowed())
                                    }
                                }
                            }
                        }
                    })
                    .subscribe()
        }
    }

    /**
     * The flipper switches to the section's current state right away.
     */
    fun setSection(section: Section) {
        this.section = section
        setFlipperChild(followingButtonFlipper, section.isFollowed())
    }

    /**
     * The section is captured when the dialog is created, so the unfollow targets that section
     * even if setSection is called again later.
     */
    private inner class UnfollowDialogListener(private val section: Section) : ConfirmDialogListener() {
        override fun onPositiveButtonClicked(dialog: DialogFragment) {
            FlipboardManager.instance.user.unfollowSection(section, from, section.metricValues?.unfollow, ad)
        }
    }

    /**
     * super is not called, so taps on the FrameLayout itself get no listener. The listener is only
     * stored, and getClickListener reads it.
     */
    override fun setOnClickListener(l: View.OnClickListener?) {
        clickListener = l
    }

    /**
     * The layout params must be FrameLayout.LayoutParams. Assigning them back applies the new
     * gravity.
     */
    fun centerFollowingButton() {
        val params = followingButton.layoutParams as FrameLayout.LayoutParams
        params.gravity = Gravity.CENTER
        followingButton.layoutParams = params
    }

    companion object {
        /** @return the `FollowButton`'s `Section`
         */
        fun getSection(button: FollowButton): Section? {
            return button.section
        }

        fun getFlipper(button: FollowButton) = button.followingButtonFlipper

        fun getClickListener(button: FollowButton): View.OnClickListener? {
            return button.clickListener
        }

        /**
         * Index 1 is shown when following is true and index 0 otherwise. Changing displayedChild
         * plays the fade animations set in the constructors.
         */
        fun setFlipperChild(flipper: ViewFlipper, following: Boolean) {
            val displayedChild = if (following) 1 else 0
            flipper.displayedChild = displayedChild
        }
    }
}
