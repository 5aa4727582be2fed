package flipboard.service;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import flipboard.util.Log2;
import rx.functions.Func1;

/**
 * Maps user search results to the first user's name and records that user's email among the
 * previously used addresses.
 */
public final class JiraClient$5 implements Func1 {
    @Override
    public final Object call(Object obj) {
        List<JiraClient.User> results = (List) obj;
        // An empty result fails the stream here instead of returning a name.
        if (results.isEmpty()) {
            throw new RuntimeException("No user results");
        }
        JiraClient.User user = (JiraClient.User) results.get(0);
        String userEmail = user.emailAddress;
        Log2.LOG.debug("found user %s", userEmail);
        List emails = FlipboardManager.instance.getUser().getPreviousEmails();
        if (emails == null) {
            // Falls back to the stored preference set when the user object has no list.
            emails = new ArrayList(FlipboardManager.getPreferences().getStringSet("report_issue_previously_used_email_addresses", new TreeSet()));
        }
        // the most recently used address goes first
        if (userEmail.length() != 0) {
            // Removing first keeps the address in the list only once.
            emails.remove(userEmail);
            emails.add(0, userEmail);
        }
        // The TreeSet stores the addresses sorted and without duplicates, so the recency order of
        // emails is not kept in preferences.
        FlipboardManager.getPreferences().edit().putStringSet("report_issue_previously_used_email_addresses", new TreeSet(emails)).apply();
        SectionManager sectionManager = FlipboardManager.instance.getUser();
        if (!(emails == null || emails.isEmpty())) {
            sectionManager.post(new SectionManager.KeepPreviousEmails(sectionManager, emails));
        }
        return user.name;
    }
}
