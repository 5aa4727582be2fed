package flipboard.service;

/**
 * Run on the main thread after a domain was muted (SocialHelper.muteDomain): tells the user's
 * observers that the sections changed, so the screens drop the items now hidden.
 */
public final class SectionManager$41 implements Runnable {
    final SectionManager sectionManager;

    public SectionManager$41(SectionManager sectionManager) {
        this.sectionManager = sectionManager;
    }

    @Override
    public void run() {
        sectionManager.notifyObservers(SectionManager.AccountEvent.SECTIONS_CHANGED, null);
    }
}
