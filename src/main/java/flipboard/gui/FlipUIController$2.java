package flipboard.gui;

import flipboard.model.FlapObjectResult;
import flipboard.model.Magazine;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.SectionUpdater;
import flipboard.toolbox.usage.UsageEvent;

/**
 * Handles the compose result: refreshes the target magazine and submits the usage event.
 */
final class FlipUIController$2 implements e.c.g {
    final Magazine val$magazine;
    final UsageEvent val$event;

    FlipUIController$2(Magazine magazine, UsageEvent event) {
        val$magazine = magazine;
        val$event = event;
    }

    @Override
    public final Object call(Object obj) {
        FlapObjectResult result = (FlapObjectResult) obj;
        // A failed result becomes an error, so the refresh, the changed flag and the usage event
        // are all skipped.
        if (!result.success) {
            throw new RuntimeException("Flap returned false");
        }
        // The magazine is refreshed only if the user already has its section.
        Section magazineSection = FlipboardManager.instance.getUser().findSectionById(val$magazine.remoteid);
        if (magazineSection != null) {
            SectionUpdater.refreshSection(magazineSection, false);
        }
        FlipboardManager.instance.getUser().applyUpdate(null);
        FlipboardManager.instance.getUser().recordFlip();
        val$event.submit();
        // The server result must be a String here.
        return (String) result.result;
    }
}
