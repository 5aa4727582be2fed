package flipboard.activities;

/**
 * Default values of the user's settings, used while a setting has not been changed.
 */
public final class SettingsDefaults {
    /** Whether animated GIFs play ("animate_gifs"). */
    public static final boolean ANIMATE_GIFS = true;
}
