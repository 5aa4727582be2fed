/*
 * Collects crash context: the last item, section and screen, a bounded trail of breadcrumbs, and a
 * bounded list of recent network URLs. Each breadcrumb and URL is also sent to FirebaseCrash.log.
 * NetworkRequest timers add a timed breadcrumb when finished, and getUserIdForCrash picks an
 * identifier for the current user.
 */
package flipboard.model;

import com.google.firebase.crash.FirebaseCrash;

import flipboard.json.BaseModel;
import flipboard.service.Account;
import flipboard.service.SectionManager;
import flipboard.service.FlipboardManager;

import java.util.LinkedList;
import java.util.Queue;

public class CrashInfo extends BaseModel {

    public String lastItemId;
    public String lastItemSourceUrl;
    public String lastItemSectionId;
    public String lastSectionId;
    public String lastEnteredScreen;

    public final Breadcrumbs breadcrumbs = new Breadcrumbs();

    public static class Breadcrumbs extends BaseModel {
        private static final int MAX_BREADCRUMB_COUNT = 20;
        public final Queue<String> crumbs = new LinkedList<>();

        public void add(String crumb) {
            // Drops the oldest crumb before adding once 20 are held, so the queue never exceeds
            // MAX_BREADCRUMB_COUNT. The 21st crumb evicts the first.
            if (crumbs.size() >= MAX_BREADCRUMB_COUNT) {
                crumbs.poll();
            }
            crumbs.offer(crumb);
            FirebaseCrash.log(crumb);
        }
    }

    private static final int MAX_LAST_NETWORK_URL_COUNT = 7;
    public final LinkedList<String> networkRequestUrls = new LinkedList<>();

    public void trackNetworkUrl(String url) {
        // Locks on the list itself so concurrent callers cannot together push it past the cap of
        // seven. The eighth URL evicts the first.
        synchronized (networkRequestUrls) {
            if (networkRequestUrls.size() >= MAX_LAST_NETWORK_URL_COUNT) {
                networkRequestUrls.poll();
            }
            networkRequestUrls.offer(url);
            FirebaseCrash.log(url);
        }
    }

    /**
     * Starts timing a request of the given type; finish() leaves a breadcrumb with its time.
     */
    public NetworkRequest recordNetworkRequest(String requestType) {
        return new NetworkRequest(requestType);
    }

    /**
     * As an inner class, finish() appends to the breadcrumbs of the CrashInfo that created it.
     * startTime is fixed at construction, and each finish() call adds another crumb, such as "feed
     * request: 120 ms".
     */
    public final class NetworkRequest {
        private final String requestType;
        private final long startTime = System.currentTimeMillis();

        NetworkRequest(String requestType) {
            this.requestType = requestType;
        }

        public void finish() {
            breadcrumbs.add(requestType + " request: " + (System.currentTimeMillis() - startTime) + " ms");
        }
    }

    /**
     * Returns the screen name of the user's flipboard account if there is one,
     * otherwise the user id.
     */
    public static String getUserIdForCrash() {
        // Expects a current user; the flipboard account's screen name takes priority over uid.
        SectionManager sectionManager = FlipboardManager.instance.getUser();
        Account flipboardAccount = sectionManager.getAccount("flipboard");
        return flipboardAccount != null ? flipboardAccount.userService.getScreenname() : sectionManager.uid;
    }
}
