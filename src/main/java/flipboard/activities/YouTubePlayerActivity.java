/*
 * Plays a YouTube video in a player fragment below a toolbar that carries the item's social
 * actions. onCreate takes the video id from the extras, dropping anything from '?' onward, adds
 * the fragment from YouTubeHelper, and logs an item open when launched from a section. a(c_2,
 * boolean) keeps the provider and passes it this activity, a callback, and the video id unless
 * restored. a_ switches the toolbar and system UI for fullscreen, and on tablets a pinch that does
 * not spread closes the player. finish and onDestroy report time spent and the item close.
 */
package flipboard.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import flipboard.app.AppInfo;
import flipboard.app.R;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.section.SectionEvents;
import flipboard.gui.section.SectionEvents.TimeSpentEvent;
import flipboard.model.FeedItem;
import flipboard.toolbox.ViewUtil;
import flipboard.util.Log2;
import flipboard.util.YouTubeHelper;

public class YouTubePlayerActivity extends BaseFeedActivity implements com.google.android.b.a.c_2.a_2,
        com.google.android.b.a.c_2.b_2 {
    private static Log2 LOG = YouTubeHelper.log;
    private String videoId;
    private com.google.android.b.a.d_2 playerFragment;
    private com.google.android.b.a.c_2 youTubePlayer;
    private FLToolbar toolbar;
    /**
     * Holds the current distance between the first two pointers; pinchStartDistance holds the
     * distance when the second pointer went down, with 0 meaning no pinch is being tracked.
     */
    private double pinchDistance;
    private double pinchStartDistance;
    private Dialog errorDialog;
    private boolean openedFromSection;
    /**
     * Written by a_ and read by the callback set in a(c_2, boolean) to reapply the system UI.
     */
    boolean isFullscreen = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.info("creating YouTubePlayerActivity");

        // The activity continues when there is a current item or any extras; otherwise it finishes
        // immediately.
        if (currentItem != null || getIntent().getExtras() != null) {

            fullscreenSupported = true;
            setContentView(R.layout.youtube_player);
            toolbar = (FLToolbar) findViewById(R.id.toolbar);
            // The result of findViewById is replaced by getToolbar().
            toolbar = (FLToolbar) getToolbar();

            if (toolbar != null) {
                Menu menu = toolbar.getMenu();
                // Social actions and the item menu are added only when there is a current item.
                if (currentItem != null) {
                    FeedItem item = currentItem.getPrimaryItem();
                    toolbar.setupSocialActions(section, item, true, currentItem, "detail");
                    populateMenu(toolbar, item.findOriginal(), section, this);
                    super.onCreateOptionsMenu(menu);
                }
            }

            Bundle intentExtras = getIntent().getExtras();
            if (intentExtras != null) {
                if (intentExtras.containsKey("youtube_video_id")) {
                    videoId = intentExtras.getString("youtube_video_id");
                }
            }

            // don't use param part after "?" symbol
            if (videoId != null) {
                // For example, "abc123?t=30" becomes "abc123".
                int symbolIndex = videoId.indexOf('?');
                if (symbolIndex >= 0) {
                    videoId = videoId.substring(0, symbolIndex);
                }
            }
            // Either a video id or a current item is required to continue.
            if (videoId == null && currentItem == null) {
                finish();
                return;
            }

            // The fragment is created only if none exists yet.
            if (playerFragment == null) {
                playerFragment = YouTubeHelper.initYouTubePlayer(this);
            }

            if (intentExtras != null) {
                // The open is tracked only when the "fromSection" extra is true; onDestroy uses
                // the same flag to track the close.
                openedFromSection = intentExtras.getBoolean("fromSection");
                if (openedFromSection) {
                    String navFrom = intentExtras.getString("flipboard_nav_from");
                    DetailActivity.trackItemOpen(currentItem, section, navFrom);
                }
            }

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // The fragment goes into video_container, which is the view getVideoContainer returns.
            fragmentTransaction.add(R.id.video_container, playerFragment);
            fragmentTransaction.commit();
        } else {
            finish();
        }
    }

    @Override
    public final void a(com.google.android.b.a.b_2 youTubeInitializationResult) {
        // Shows the recoverable-error dialog with request code 1 unless one is already showing;
        // for any other failure, a toast with the formatted result is shown instead.
        if (youTubeInitializationResult.isUserRecoverableError()) {
            if (errorDialog == null || !errorDialog.isShowing()) {
                errorDialog = youTubeInitializationResult.getErrorDialog(this, 1);
                errorDialog.show();
            }
        } else {
            String errorMessage = String.format(
                    getString(R.string.error_player), youTubeInitializationResult.toString());
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches the error dialog. Any dialog still showing is dismissed and
        // cleared before playerFragment.a is called with this activity.
        if (requestCode == 1) {
            Log2.main.info("recovery");
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.dismiss();
            }
            errorDialog = null;
            if (playerFragment != null) {
                playerFragment.a("YOUR_YOUTUBE_API_KEY", this);
            }
        }
    }

    @Override
    public final void a(com.google.android.b.a.c_2 provider, boolean wasRestored) {
        // The reference is kept so that onPause and onDestroy can reach the player.
        youTubePlayer = provider;

        provider.a(8);
        provider.a(4);
        provider.a(this);

        provider.a(new com.google.android.b.a.c_2.c_3() {
            @Override
            public final void a() {
                // Reapplies the system UI state that matches the last fullscreen flag set by a_.
                if(isFullscreen) {
                    ViewUtil.hideSystemUi(YouTubePlayerActivity.this);
                } else {
                    ViewUtil.showSystemUi(YouTubePlayerActivity.this);
                }
            }
        });

        // The video id is passed only on a fresh start, not when the player was restored.
        if (!wasRestored) {
            provider.a(videoId);
        }
    }

    @Override
    public final void a_(boolean b) {
        isFullscreen = b;
        // Entering fullscreen hides the toolbar before the system UI; leaving it shows the system
        // UI before the toolbar.
        if (b) {
            if (toolbar != null) {
                ViewUtil.setVisibility(toolbar, View.GONE);
            }
            ViewUtil.hideSystemUi(this);
        } else {
            ViewUtil.showSystemUi(this);
            if (toolbar != null) {
                ViewUtil.setVisibility(toolbar, View.VISIBLE);
            }
        }
    }

    @Override
    protected void onPause() {
        try {
            // Wrapped in a try so that an IllegalStateException is only logged and super.onPause
            // still runs.
            if (youTubePlayer != null && !youTubePlayer.c()) {
                youTubePlayer.b();
            }
        } catch (IllegalStateException ise) {
            Log2.main.error(ise);
        }
        super.onPause();
    }

    /**
     * super is not called, so the framework's own view and fragment state is not written to
     * outState either.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // intentionally saves no state
    }

    @Override
    protected void onDestroy() {
        // The field is cleared after the call, so any later use sees no player.
        if (youTubePlayer != null) {
            youTubePlayer.a();
            youTubePlayer = null;
        }
        if (openedFromSection) {
            // The close is tracked with counts of 1 and the stored active time, matching the open
            // logged in onCreate.
            DetailActivity.trackItemClose(currentItem, section, false, 1, 1, activeTime, null);
        }
        super.onDestroy();
    }

    @Override
    protected final void finishTransition() {
        overridePendingTransition(0, R.anim.fade_out);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Pinch handling runs only on tablets; on other devices, touches pass straight through.
        if (AppInfo.isTablet2()) {
            // a two-finger pinch that does not spread apart closes the player
            final int action = ev.getAction();
            if (ev.getPointerCount() >= 2) {
                // Distance between the two pointers. For example, (100,100) and (400,500) give dx
                // 300 and dy 400, so the distance is 500.
                final double mov_x = Math.abs(ev.getX(0) - ev.getX(1));
                final double mov_y = Math.abs(ev.getY(0) - ev.getY(1));

                pinchDistance = Math.sqrt(Math.pow(mov_x, 2) + Math.pow(mov_y, 2));
            }
            // The start distance is captured when a second pointer comes down.
            if ((ev.getPointerCount() == 2 && action == MotionEvent.ACTION_DOWN) ||
                    action == MotionEvent.ACTION_POINTER_2_DOWN) {
                pinchStartDistance = pinchDistance;
            }
            if (action == MotionEvent.ACTION_UP || ((action & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP)) {
                // Closes when the final distance is at most 110% of the start. For a start of 500,
                // an end of 540 closes the player, while an end of 600 only resets tracking.
                if (pinchStartDistance > 0.0 && pinchDistance <= pinchStartDistance * 1.1) {
                    finish();
                    return true;
                }
                pinchStartDistance = 0.0;
            }
            // Touches with more than one pointer are swallowed; single-pointer events go to super,
            // with any IllegalArgumentException logged and the event reported as unhandled.
            if (ev.getPointerCount() > 1) {
                return false;
            } else {
                try {
                    return super.dispatchTouchEvent(ev);
                } catch (IllegalArgumentException e) {
                    Log2.main.error(e);
                    return false;
                }
            }
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    @Override
    public void finish() {
        Intent i = new Intent();
        // Time spent is activeTime plus the current resumed span in milliseconds, posted only when
        // a section exists.
        long elapsedTimeInSection = activeTime;
        if (resumeTimestamp > 0) {
            elapsedTimeInSection += System.currentTimeMillis() - resumeTimestamp;
        }
        if (super.section != null) {
            SectionEvents.timeSpentEvents.post(new TimeSpentEvent(super.section, elapsedTimeInSection));
        }
        // Returns a flip count of 1 with result code 3.
        i.putExtra("usage_intent_extra_flipcount", 1);
        setResult(3, i);
        super.finish();
    }

    @Override
    public final String getUsageName() {
        return "item_youtube";
    }

    @Override
    public final View getVideoContainer() {
        // Looks up the container that the player fragment was added to in onCreate.
        return getContentView().findViewById(R.id.video_container);
    }
}
