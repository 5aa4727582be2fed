package flipboard.service;

import java.util.List;

/** Keeps the email addresses the user reported issues under in the user's state (JiraClient$5). */
final class SectionManager$47 implements SectionManager.Updater {
    final SectionManager this$0;
    final List<String> emails;

    SectionManager$47(SectionManager sectionManager, List<String> emails) {
        this.this$0 = sectionManager;
        this.emails = emails;
    }

    @Override
    public boolean update() {
        if (this$0 instanceof User) {
            ((User) this$0).setPreviousEmails(emails);
        }
        return false;
    }
}
