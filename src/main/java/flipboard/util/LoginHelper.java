package flipboard.util;

import flipboard.toolbox.usage.UsageEvent;

/**
 * The ways to sign in, a request to sign in with a username and password, and the usage event that
 * tells of a sign-in that failed.
 */
public class LoginHelper {

    /** The services a user signs in with. */
    public enum LoginService {
        flipboard, google, facebook, twitter, samsung, facebookaccountkit
    }

    /** Credentials to sign in with: typed, or picked from the saved ones. */
    public static class LoginRequest {
        public final String username;
        public final String name;
        public final String password;
        /** The picture or token that came with a saved credential, if any. */
        public final String extra;
        /** Whether the credentials come from a store that checked them (a saved credential). */
        public final boolean verified;
        /** Whether the username is an email address. */
        public final boolean hasEmail;
        /** Whether the user picked the credential (rather than it being filled in by itself). */
        public boolean fromCredentialPicker;

        public LoginRequest(String username, String name, String password, String extra, boolean verified) {
            this.username = username;
            this.name = name;
            this.password = password;
            this.extra = extra;
            this.verified = verified;
            this.hasEmail = username != null && username.contains("@");
        }
    }

    /** Logs that a sign-in with the service failed, and why. */
    public static void logErrorEvent(String errorType, LoginService service, boolean isDarkTheme) {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.target_id, service)
                .set(UsageEvent.CommonEventData.type, errorType)
                .set(UsageEvent.CommonEventData.nav_from, isDarkTheme ? "login_dark" : "login")
                .submit();
    }
}
