package flipboard.usage;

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
}
