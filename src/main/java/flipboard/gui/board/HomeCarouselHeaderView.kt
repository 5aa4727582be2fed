/*
 * Draws a header row whose logo and button groups change, driven by one progress value, between a
 * home layout at 0, a profile layout as progress moves toward -1 and a creator layout as it moves
 * toward +1. onLayout places every child once, at its final resting position, and records where
 * the logo must land on each placeholder. applyProgress then moves things only through
 * translation, scale, alpha and visibility, so it must run again after every layout and whenever
 * the view is re-enabled. Callers drive it through the static setCarouselProgress and attach
 * actions with the click-listener setters.
 */
package flipboard.gui.board

import android.animation.FloatEvaluator
import android.content.Context
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import flipboard.app.R
import flipboard.gui.BaseItemView
import flipboard.gui.ViewBindings
import flipboard.gui.section.AvatarLoader
import flipboard.service.ConfigSettingStore
import flipboard.service.FlipboardManager
import flipboard.toolbox.ImageViewUtil
import flipboard.util.ImageManager

class HomeCarouselHeaderView : BaseItemView {
    val logoView: View by ViewBindings.bindView(this, R.id.home_carousel_header_logo)
    val mainButtonsContainer: View by ViewBindings.bindView(this, R.id.home_carousel_header_main_buttons_container)
    val avatarContainer: View by ViewBindings.bindView(this, R.id.home_carousel_header_main_avatar_container)
    val avatarImageView: ImageView by ViewBindings.bindView(this, R.id.home_carousel_header_main_avatar)
    val tocButton: View by ViewBindings.bindView(this, R.id.home_carousel_header_main_toc)
    val searchButton: View by ViewBindings.bindView(this, R.id.home_carousel_header_profile_search)
    val notificationsButton: View by ViewBindings.bindView(this, R.id.home_carousel_header_main_notifications)
    val findFriendsButton: View by ViewBindings.bindView(this, R.id.home_carousel_header_profile_find_friends)

    val settingsButton: View by ViewBindings.bindView(this, R.id.home_carousel_header_profile_settings)
    val profileLogoPlaceholder: View by ViewBindings.bindView(this, R.id.home_carousel_header_profile_logo_placeholder)
    val profileArrowView: ImageView by ViewBindings.bindView(this, R.id.home_carousel_header_profile_arrow)

    val creatorLogoPlaceholder: View by ViewBindings.bindView(this, R.id.home_carousel_header_creator_logo_placeholder)
    val creatorArrowView: ImageView by ViewBindings.bindView(this, R.id.home_carousel_header_creator_arrow)

    private val mainButtonsIconSize: Int by ViewBindings.bindDimen(this, R.dimen.home_carousel_header_main_icon_size)
    private val profileButtonsIconSize: Int by ViewBindings.bindDimen(this, R.dimen.home_carousel_header_profile_icon_size)
    private val mainButtonsTranslationDistance: Int by ViewBindings.bindDimen(this, R.dimen.home_carousel_header_main_icon_touch_size)
    /**
     * Fraction of either transition after which the placeholder logo and arrow appear; the arrow
     * fades from 0 to 1 over the last 5 percent.
     */
    private val expandThreshold = 0.95f
    /**
     * Fraction of the creator transition after which the main buttons are hidden; below it they
     * slide and fade over the 0 to 0.9 span.
     */
    private val collapseThreshold = 0.9f
    /**
     * Last progress applied, kept so that layout and setEnabled can re-apply the same state and
     * repeated equal values can be skipped.
     */
    private var progress = 0f

    private val evaluator = FloatEvaluator()
    /**
     * Shared by both arrow images and never changed here, so both receive the same matrix in
     * onMeasure.
     */
    private val arrowMatrix = Matrix()

    /**
     * Despite the name, this is the left coordinate at which the unscaled logo would sit centered
     * over the profile placeholder; applyProgress uses it as the logo's translation target.
     */
    private var profileLogoCenterX = 0 // computed at layout time
    private var creatorLogoCenterX = 0 // computed at layout time

    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.home_carousel_header, this)
        // Runs right after inflation because it writes into avatarImageView, which only exists
        // once the layout is inflated.
        updateAvatar(context)

        // The find-friends button is hidden for the view's lifetime when the config setting is
        // off; nothing here shows it again.
        if (!ConfigSettingStore.setting.EnableSuggestedFollows) {
            findFriendsButton.visibility = View.GONE
        }
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.home_carousel_header, this)
        updateAvatar(context)

        if (!ConfigSettingStore.setting.EnableSuggestedFollows) {
            findFriendsButton.visibility = View.GONE
        }
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.home_carousel_header, this)
        updateAvatar(context)

        if (!ConfigSettingStore.setting.EnableSuggestedFollows) {
            findFriendsButton.visibility = View.GONE
        }
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        LayoutInflater.from(context).inflate(R.layout.home_carousel_header, this)
        updateAvatar(context)

        if (!ConfigSettingStore.setting.EnableSuggestedFollows) {
            findFriendsButton.visibility = View.GONE
        }
    }

    /**
     * Each child is measured against the parent's own specs, and the view takes exactly the sizes
     * those specs offer, so it fills whatever space it is given.
     */
    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        measureChildView(logoView, widthSpec, heightSpec)
        measureChildView(mainButtonsContainer, widthSpec, heightSpec)
        measureChildView(profileArrowView, widthSpec, heightSpec)
        measureChildView(profileLogoPlaceholder, widthSpec, heightSpec)
        measureChildView(settingsButton, widthSpec, heightSpec)
        measureChildView(findFriendsButton, widthSpec, heightSpec)
        measureChildView(searchButton, widthSpec, heightSpec)
        measureChildView(creatorArrowView, widthSpec, heightSpec)
        measureChildView(creatorLogoPlaceholder, widthSpec, heightSpec)

        setMeasuredDimension(
                MeasureSpec.getSize(widthSpec),
                MeasureSpec.getSize(heightSpec)
        )

        ImageViewUtil.applyImageMatrix(profileArrowView, arrowMatrix)
        ImageViewUtil.applyImageMatrix(creatorArrowView, arrowMatrix)
    }

    /**
     * These locals shadow the padding properties: the left and top values are the padding itself,
     * while "paddingRight" and "paddingBottom" become the inner right and bottom edges in local
     * coordinates.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val paddingLeft = paddingLeft
        val paddingRight = r - l - paddingRight
        val paddingTop = paddingTop
        val paddingBottom = b - t - paddingBottom

        // place items on left side of layout
        layoutLeft(logoView, paddingLeft, paddingTop, paddingBottom, Gravity.CENTER_VERTICAL)

        // place items on right side of layout; the main buttons and the profile row both start at the right edge
        var x = paddingRight
        // The main buttons are placed at the right edge without moving x, so the profile row below
        // starts from the same edge and shares that space; only one group is visible at a time.
        layoutRight(mainButtonsContainer, x, paddingTop, paddingBottom, Gravity.CENTER_VERTICAL)
        // Each profile-row call subtracts what layoutRight returns, stacking arrow, logo
        // placeholder, settings, find friends and search leftward from the right edge.
        x -= layoutRight(profileArrowView, x, paddingTop, paddingBottom, Gravity.CENTER_VERTICAL)
        x -= layoutRight(profileLogoPlaceholder, x, paddingTop, paddingBottom, Gravity.CENTER_VERTICAL)
        x -= layoutRight(settingsButton, x, paddingTop, paddingBottom, Gravity.CENTER_VERTICAL)
        x -= layoutRight(findFriendsButton, x, paddingTop, paddingBottom, Gravity.CENTER_VERTICAL)
        layoutRight(searchButton, x, paddingTop, paddingBottom, Gravity.CENTER_VERTICAL)

        // compute logo positions used by the carousel transition
        profileLogoCenterX = profileLogoPlaceholder.left + (profileLogoPlaceholder.measuredWidth - logoView.measuredWidth) / 2
        // The creator row restarts at the left padding, so its arrow and logo placeholder share
        // the left side with the home logo.
        x = paddingLeft
        x += layoutLeft(creatorArrowView, x, paddingTop, paddingBottom, Gravity.CENTER_VERTICAL)
        layoutLeft(creatorLogoPlaceholder, x, paddingTop, paddingBottom, Gravity.CENTER_VERTICAL)
        creatorLogoCenterX = creatorLogoPlaceholder.left + (creatorLogoPlaceholder.measuredWidth - logoView.measuredWidth) / 2

        // Forced because the logo targets just computed may have changed even though progress did
        // not.
        applyProgress(progress, true)
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        if (enabled) {
            // Alpha values in the creator branch depend on isEnabled, so enabling re-applies the
            // current progress; disabling waits for the next progress change or layout.
            applyProgress(progress, true)
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // A disabled header returns false without dispatching, so no child receives touches.
        return (isEnabled && super.dispatchTouchEvent(ev))
    }

    fun setFindFriendsClickListener(onClickListener: (View) -> Unit) {
        findFriendsButton.setOnClickListener(onClickListener)
    }

    fun setSettingsClickListener(onClickListener: (View) -> Unit) {
        settingsButton.setOnClickListener(onClickListener)
    }

    fun setProfileClickListener(onClickListener: (View) -> Unit) {
        avatarContainer.setOnClickListener(onClickListener)
    }

    fun setTocClickListener(onClickListener: (View) -> Unit) {
        tocButton.setOnClickListener(onClickListener)
    }

    fun setSearchClickListener(onClickListener: (View) -> Unit) {
        searchButton.setOnClickListener(onClickListener)
    }

    fun setNotificationsClickListener(onClickListener: (View) -> Unit) {
        notificationsButton.setOnClickListener(onClickListener)
    }

    /**
     * The logo moves onto either placeholder and the arrows sit beside them, so all five views
     * share one listener and a tap on the logo does the same thing in every state.
     */
    fun setLogoClickListener(onClickListener: (View) -> Unit) {
        logoView.setOnClickListener(onClickListener)
        profileLogoPlaceholder.setOnClickListener(onClickListener)
        profileArrowView.setOnClickListener(onClickListener)
        creatorLogoPlaceholder.setOnClickListener(onClickListener)
        creatorArrowView.setOnClickListener(onClickListener)
    }

    /**
     * Values outside -1..1 are still stored in progress but change no view.
     */
    private fun applyProgress(newProgress: Float, force: Boolean) {
        if (!force && progress == newProgress) {
            return
        }

        progress = newProgress
        // Exactly 0 restores the home state; the profile-row buttons are parked one full width to
        // the left so they are offscreen until a transition slides them in.
        if (newProgress == 0f) {
            logoView.scaleX = 1f
            logoView.scaleY = 1f
            logoView.translationX = 0f
            logoView.alpha = 1f

            mainButtonsContainer.translationX = 0f
            mainButtonsContainer.alpha = 1f
            mainButtonsContainer.visibility = View.VISIBLE

            val translationX = -measuredWidth.toFloat()
            settingsButton.translationX = translationX
            findFriendsButton.translationX = translationX
            searchButton.translationX = translationX

            profileArrowView.visibility = View.INVISIBLE
            profileLogoPlaceholder.visibility = View.INVISIBLE

            creatorArrowView.visibility = View.INVISIBLE
            creatorLogoPlaceholder.visibility = View.INVISIBLE

        } else if (-1f <= newProgress && newProgress <= 0f) {
            // Move from the home header towards the profile header
            // This animation is based on progress
            val width = measuredWidth
            // Negated so the profile branch can use the same 0 to 1 interpolation as the creator
            // branch; for example -0.5 becomes 0.5.
            var relativeProgress = -newProgress

            // Shrink the logo and move it onto the profile logo placeholder
            logoView.scaleX = evaluator.evaluate(relativeProgress, 1f, profileButtonsIconSize.toFloat() / logoView.measuredWidth)
            logoView.scaleY = evaluator.evaluate(relativeProgress, 1f, profileButtonsIconSize.toFloat() / logoView.measuredWidth)
            logoView.translationX = evaluator.evaluate(relativeProgress, 0f, (profileLogoCenterX - logoView.left).toFloat())
            logoView.alpha = 1f

            // Move out the old main buttons
            mainButtonsContainer.translationX = evaluator.evaluate(relativeProgress, 0f, width)
            mainButtonsContainer.alpha = 1f
            mainButtonsContainer.visibility = View.VISIBLE

            // Slide the profile buttons and arrow in behind the main buttons
            val profileButtonsTranslationX = evaluator.evaluate(relativeProgress, (-width).toFloat(), 0f)
            settingsButton.translationX = profileButtonsTranslationX
            findFriendsButton.translationX = profileButtonsTranslationX
            profileArrowView.translationX = profileButtonsTranslationX
            searchButton.translationX = profileButtonsTranslationX

            if (relativeProgress >= expandThreshold) {
                // Fade in the profile arrow and show the profile logo placeholder
                profileArrowView.alpha = (relativeProgress - expandThreshold) / (1f - expandThreshold)
                profileArrowView.visibility = View.VISIBLE
                profileLogoPlaceholder.visibility = View.VISIBLE
            } else {
                profileArrowView.visibility = View.INVISIBLE
                profileLogoPlaceholder.visibility = View.INVISIBLE
            }

            creatorArrowView.visibility = View.INVISIBLE
            creatorLogoPlaceholder.visibility = View.INVISIBLE
        } else if (0f <= newProgress && newProgress <= 1f) {
            // Move from the home header towards the creator header
            // This animation is continuous, based on progress

            // Shrink the logo and move it onto the creator logo placeholder
            logoView.scaleX = evaluator.evaluate(newProgress, 1f, profileButtonsIconSize.toFloat() / logoView.measuredWidth)
            logoView.scaleY = evaluator.evaluate(newProgress, 1f, profileButtonsIconSize.toFloat() / logoView.measuredWidth)
            logoView.translationX = evaluator.evaluate(newProgress, 0f, (creatorLogoCenterX - logoView.left).toFloat())

            // When disabled, the logo fades out as it moves
            val newAlpha = 1f - newProgress * 0.75f
            logoView.alpha = if (isEnabled) 1f else newAlpha

            // Settings, search and find friends are kept off screen
            val translationX = -measuredWidth.toFloat()
            settingsButton.translationX = translationX
            findFriendsButton.translationX = translationX
            searchButton.translationX = translationX

            profileArrowView.visibility = View.INVISIBLE
            profileLogoPlaceholder.visibility = View.INVISIBLE

            if (newProgress >= expandThreshold) {
                // Fade in the creator arrow and show the creator logo placeholder
                creatorArrowView.alpha = if (isEnabled) (newProgress - expandThreshold) / (1f - expandThreshold) else newAlpha
                creatorArrowView.visibility = View.VISIBLE
                creatorLogoPlaceholder.visibility = View.VISIBLE
            } else {
                creatorArrowView.visibility = View.INVISIBLE
                creatorLogoPlaceholder.visibility = View.INVISIBLE
            }

            if (newProgress <= collapseThreshold) {
                // Fade out and slide away the main buttons
                val buttonsProgress = newProgress / (collapseThreshold)
                mainButtonsContainer.translationX = evaluator.evaluate(buttonsProgress, 0f, -mainButtonsTranslationDistance.toFloat())
                mainButtonsContainer.alpha = 1f - buttonsProgress
                mainButtonsContainer.visibility = View.VISIBLE
            } else {
                // Past 0.9 the buttons would be nearly transparent, so they are hidden instead.
                mainButtonsContainer.visibility = View.INVISIBLE
            }
        }
    }

    fun updateAvatar(context: Context) {
        val user = FlipboardManager.instance.user
        val account = user.getAccount("flipboard")
        val profileImageUrl = account?.profileImageUrl
        // The default avatar is sized to the main icon size and is built even when a URL exists,
        // because it then serves as the loading placeholder.
        val defaultAvatar = AvatarLoader.getDefaultAvatar(context, account?.name ?: null, mainButtonsIconSize)
        // With a profile image URL the image loads asynchronously over the placeholder; without
        // one the default is set right away.
        if (profileImageUrl != null) {
            ImageManager.with(context).requestBuilder.placeholder(defaultAvatar)
                    .load(profileImageUrl).into(avatarImageView)
        } else {
            avatarImageView.setImageDrawable(defaultAvatar)
        }
    }

    companion object {
        @JvmStatic
        fun setCarouselProgress(view: HomeCarouselHeaderView, newProgress: Float) {
            // Not forced, so repeated calls with the current progress return early and leave the
            // views untouched.
            view.applyProgress(newProgress, false)
        }
    }
}
