package flipboard.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** The kinds of hint the app shows, each named by a string ("hint_item_flips", "hint_nyt_sections", ...). */
public final class HintType {
    private HintType() {
    }

    /** Marks a string that names a hint type. */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Id {
    }
}
