package flipboard.gui;

import android.view.View;

/**
 * The follow button's "follow" face: the listener set on the button hears the tap, then the
 * button follows its section (or, for the "following" face, asks whether to unfollow it).
 */
class FollowClickListener implements View.OnClickListener {
    private final FollowButton button;
    private final boolean follow;

    FollowClickListener(FollowButton button) {
        this(button, true);
    }

    FollowClickListener(FollowButton button, boolean follow) {
        this.button = button;
        this.follow = follow;
    }

    @Override
    public void onClick(View v) {
        View.OnClickListener listener = FollowButton.Companion.getClickListener(button);
        if (listener != null) {
            listener.onClick(button);
        }
        button.setFollowing(follow);
    }
}
