package flipboard.usage;

import flipboard.gui.section.SectionEvents;
import flipboard.model.Ad;
import flipboard.model.FeedItem;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;

/**
 * Usage events about items, as the ad and partner reports need them.
 */
public class AdUtils {

    /**
     * An event about the item in the section: the section and item ids, and the service the
     * action went to as target (null leaves it out).
     */
    public static UsageEvent createEvent(UsageEvent.EventCategory category, UsageEvent.EventAction action, Section section, FeedItem item, String targetService) {
        return UsageEvent.create(action, category)
                .set(UsageEvent.CommonEventData.section_id, section == null ? null : section.tocSection.getRemoteid())
                .set(UsageEvent.CommonEventData.item_id, item == null ? null : item.getId())
                .set(UsageEvent.CommonEventData.target_id, targetService);
    }

    /** Sends an event about the section (no item, no target service). */
    public static void trackEvent(UsageEvent.EventCategory category, UsageEvent.EventAction action, Section section) {
        createEvent(category, action, section, null, null).submit();
    }

    /** A pagebox shown in a section: its type, what it shows and its position. */
    public static void trackSectionEvent(String sectionId, String type, String contents, int position) {
        UsageEvent.create(UsageEvent.EventAction.pagebox_display, UsageEvent.EventCategory.section)
                .set(UsageEvent.CommonEventData.section_id, sectionId)
                .set(UsageEvent.CommonEventData.type, type)
                .set(UsageEvent.CommonEventData.display_style, contents)
                .set(UsageEvent.CommonEventData.page_num, position)
                .submit();
    }

    /** The same event under the names other callers use. */
    public static UsageEvent create(UsageEvent.EventCategory category, UsageEvent.EventAction action, Section section, FeedItem item, String targetService) {
        return createEvent(category, action, section, item, targetService);
    }

    public static UsageEvent createUsageEvent(UsageEvent.EventCategory category, UsageEvent.EventAction action, Section section, FeedItem item, String targetService) {
        return createEvent(category, action, section, item, targetService);
    }

    /** An event about the section alone. */
    public static UsageEvent createUsageEvent(UsageEvent.EventCategory category, UsageEvent.EventAction action, Section section) {
        return createEvent(category, action, section, null, null);
    }

    public static UsageEvent track(UsageEvent.EventCategory category, UsageEvent.EventAction action, Section section) {
        return createEvent(category, action, section, null, null);
    }

    /** An event about a visit to a section's pages: the flips, taps and items seen so far. */
    public static UsageEvent createEvent(UsageEvent.EventCategory category, UsageEvent.EventAction action, SectionEvents stats) {
        return UsageEvent.create(action, category)
                .set(UsageEvent.CommonEventData.flip_count, stats.getFlipCount())
                .set(UsageEvent.CommonEventData.tap_count, stats.getTapCount())
                .set(UsageEvent.CommonEventData.number_items, stats.getUngroupedItems().size());
    }

    /** A screen of the app's own (first launch, profile, hints) was shown, reached as method says. */
    public static void track(UsageEvent.EventDataType type, Object method) {
        UsageEvent.create(UsageEvent.EventAction.viewed, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, type)
                .set(UsageEvent.CommonEventData.method, method)
                .submit();
    }

    /** A hint was shown (usageType names it). */
    public static void logHintShown(String usageType, Object method) {
        UsageEvent.create(UsageEvent.EventAction.viewed, UsageEvent.EventCategory.alert)
                .set(UsageEvent.CommonEventData.type, usageType)
                .set(UsageEvent.CommonEventData.method, method)
                .submit();
    }

    /** A round-up item (a group of stories) was opened at a position of its group. */
    public static void logRoundUp(Section section, FeedItem item, int position) {
        createEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.click, section, item, null)
                .set(UsageEvent.CommonEventData.page_num, position)
                .submit();
    }

    /** A flip of an item into a magazine, from navFrom. */
    public static UsageEvent createFlipEvent(String navFrom) {
        return UsageEvent.create(UsageEvent.EventAction.flip, UsageEvent.EventCategory.item)
                .set(UsageEvent.CommonEventData.nav_from, navFrom);
    }

    /** The title an ad's item shows, or null for an ad without one. */
    public static String getAdTitle(Ad ad) {
        return ad == null || ad.item == null ? null : ad.item.getTitle();
    }
}
