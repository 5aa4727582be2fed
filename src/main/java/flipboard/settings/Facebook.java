package flipboard.settings;

/**
 * Facebook settings. Public static fields are loaded from the preferences by {@link Settings#init}.
 */
public class Facebook {
    /**
     * Whether likes of Flipboard items in public magazines are also shared to Facebook. Off until
     * the user agrees.
     */
    public static boolean implicit_share_facebook;
}
