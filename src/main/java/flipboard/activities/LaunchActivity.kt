/*
 * Opens the app from the launcher by routing to the right first screen and then closing itself.
 * onCreate only acts when this activity is the root of its task, then sets the orientation and
 * records a widget tap if the intent came from a widget. On a first launch it either follows a
 * stored Play Store referral or opens the first-launch flow; otherwise it opens the home screen
 * from getLaunchIntent. Both paths finish the activity.
 */
package flipboard.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import flipboard.app.AppInfo
import flipboard.json.JsonParser
import flipboard.gui.board.HomeCarouselActivity
import flipboard.model.LengthenURLResponse
import flipboard.service.FlipboardManager
import flipboard.util.Log2
import flipboard.util.NavigationHelper
import flipboard.util.ReferralUtil
import flipboard.widget.FlipboardWidgetManager

public class LaunchActivity : Activity() {
    /**
     * Builds the home-screen intent: HomeCarouselActivity with the "startup" source when
     * FlipboardManager.homeMode is HOME_CAROUSEL, otherwise TOCActivity.
     */
    companion object LaunchIntentFactory {
        @JvmField
        public var subscribeReferralExtra: String = "subscribe_to_play_store_referral"

        /**
         * Java callers reach this as a static method; it only delegates to createLaunchIntent.
         */
        @JvmStatic
        public fun getLaunchIntent(context: Context): Intent {
            return createLaunchIntent(context)
        }

        public fun createLaunchIntent(context: Context): Intent {
            val intent: Intent
            if (FlipboardManager.homeMode === FlipboardManager.HomeMode.HOME_CAROUSEL) {
                intent = HomeCarouselActivity.createIntent(context, "startup", null)
            }
            else {
                intent = Intent(context, TOCActivity::class.java)
            }
            return intent
        }
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When other activities already sit below this one in the task, it finishes without
        // starting anything, leaving that task as it is.
        if (isTaskRoot() == false) {
            finish()
        }
        else {
            // Phones lock to portrait unless the "always_allow_rotation" preference is set;
            // tablets, or phones with that preference, follow the user's rotation setting.
            if (AppInfo.isTablet == false && FlipboardManager.preferences.getBoolean("always_allow_rotation", false) == false) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            }
            else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER)
            }
            if ("widget" == getIntent().getStringExtra("launch_from")) {
                FlipboardWidgetManager.trackWidgetTap(getIntent(), null, null, null)
            }
            if (FlipboardManager.isFirstLaunch) {
                // A play store referral may have been stored as JSON before the first launch
                val referralJson: String? = FlipboardManager.preferences.getString("key_playstore_flipit_redirect", null)
                var response: LengthenURLResponse? = null
                if (!referralJson.isNullOrBlank()) {
                    Log2.logger.debug("LaunchActivity has a playstore referral")
                    response = JsonParser.parse(referralJson, LengthenURLResponse::class.java)
                }
                // The !! on the next line relies on a response that passes this check being
                // non-null.
                if (ReferralUtil.isValid(response)) {
                    Log2.logger.debug("LaunchActivity handling flipit referral")
                    ReferralUtil.handleReferral(this, response!!.result, "firstlaunch", null)
                    // The stored referral is removed once handled, so later first-launch checks do
                    // not replay it.
                    FlipboardManager.preferences.edit().remove("key_playstore_flipit_redirect").apply()
                }
                else {
                    Log2.logger.debug("LaunchActivity - either no or not a valid lengthenURLResponse")
                    val intent = NavigationHelper.createFirstLaunchIntent(this)
                    // The first-launch intent also carries the subscribe-referral extra set to
                    // true.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    intent.putExtra(LaunchActivity.subscribeReferralExtra, true)
                    startActivity(intent)
                }
            }
            else {
                startActivity(LaunchActivity.getLaunchIntent(this))
            }
            // Reached by every path past the task-root check, so this activity never stays on the
            // back stack.
            finish()
        }
    }

}
