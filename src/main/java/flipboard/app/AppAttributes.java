package flipboard.app;

/**
 * The app's own view attributes, as the views read them from layouts.
 */
public final class AppAttributes {
    private AppAttributes() {
    }

    /** The styleables of the app's views (see res/values/attrs.xml). */
    public static final class ToolbarStyleable {
        private ToolbarStyleable() {
        }

        /** IconButton's attributes, each named after the field it fills. */
        public static final int[] IconButton = R.styleable.IconButton;

        /** FLToolbar's attributes: inverted and tabletFooter first (read by index), then the fields they fill. */
        public static final int[] FLToolbar = R.styleable.FLToolbar;
    }
}
