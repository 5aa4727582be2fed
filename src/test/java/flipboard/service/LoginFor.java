package flipboard.service;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Logs in to the stand-in server as one of its users, and waits for the login's sync to end. */
public final class LoginFor {
    private LoginFor() {
    }

    public static User user(String username, String password) {
        List<Object> heard = new CopyOnWriteArrayList<>();
        FlipboardManager.instance.login(username, password, (manager, status, message) -> heard.add(status));
        StandInServer.idleUntil("the login of " + username, () -> heard.contains(FlipboardManager.LoginStatus.SUCCEEDED));
        return FlipboardManager.instance.getUser();
    }

    /** The user's state fetch from the server (as the home's), waited for: the user's sections become the server's follows. */
    public static void fetchState(User user) {
        java.util.concurrent.atomic.AtomicBoolean fetched = new java.util.concurrent.atomic.AtomicBoolean();
        user.tocUpdates.events().subscribe(u -> fetched.set(true));
        user.refresh(true);
        StandInServer.idleUntil("the state fetch", fetched::get);
    }
}
