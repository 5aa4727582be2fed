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
}
