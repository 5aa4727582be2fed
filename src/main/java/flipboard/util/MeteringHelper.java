package flipboard.util;

/**
 * Metering: a partner's paywall lets a signed-out reader see a few of its items, then asks them
 * to sign in to or subscribe with the partner's service. The metering views carry a
 * {@link MeteringViewTag}; these are the names it records.
 */
public class MeteringHelper {

    /** Where a metering view is shown. */
    public enum ViewType {
        section, item
    }

    /** How the reader left a metering view. */
    public enum MeteringAction {
        signIn, subscribe
    }
}
