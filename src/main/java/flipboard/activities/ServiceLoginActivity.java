package flipboard.activities;

/**
 * The screen where the user logs in to a service (extra "service"), opened when a service asks
 * for a new login.
 */
public class ServiceLoginActivity extends FlipboardActivity {
}
