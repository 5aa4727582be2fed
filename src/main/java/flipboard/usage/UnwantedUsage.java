package flipboard.usage;

import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.Log2;

/** Reports usage that should not have happened (a value out of range), so it shows up in the usage data. */
public class UnwantedUsage {

    public static void report(UsageEvent.EventAction action, String reason) {
        Log2.main.warning("unwanted usage: %s", reason);
        UsageEvent.create(action, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, reason)
                .submit();
    }
}
