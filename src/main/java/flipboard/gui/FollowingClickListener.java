package flipboard.gui;

/** The follow button's "following" face: a tap asks whether to unfollow the section. */
class FollowingClickListener extends FollowClickListener {
    FollowingClickListener(FollowButton button) {
        super(button, false);
    }
}
