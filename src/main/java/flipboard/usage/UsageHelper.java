package flipboard.usage;

import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;

/** Usage events that many screens send: about a section, and a tap on a named control. */
public class UsageHelper {

    /** An event about the section, with its id, type and partner. */
    public static UsageEvent createSectionEvent(UsageEvent.EventCategory category, UsageEvent.EventAction action, Section section) {
        return UsageEvent.create(action, category)
                .set(UsageEvent.CommonEventData.section_id, section.getRemoteId())
                .set(UsageEvent.CommonEventData.type, section.tocSection.getFeedType());
    }

    /** A tap on the control named target. */
    public static UsageEvent createTapEvent(String target) {
        return UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.target_id, target);
    }
}
