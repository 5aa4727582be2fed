package flipboard.service;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Loads a section's feed from the stand-in server through SectionUpdater, as the screens do. */
final class SectionLoads {
    private SectionLoads() {
    }

    /** Refreshes the section (a first page of at most limit items) and runs the main looper until its update ends. */
    static void refresh(Section section, int limit) {
        List<Object> ends = watch(section);
        SectionUpdater.refreshSectionWithLimit(section, limit);
        StandInServer.idleUntil("the first page of " + section.getRemoteId(), () -> !ends.isEmpty());
    }

    /** Loads the section's next page (nextPageKey) and runs the main looper until it ends. */
    static void loadMore(Section section) {
        List<Object> ends = watch(section);
        SectionUpdater.loadMore(section);
        StandInServer.idleUntil("the next page of " + section.getRemoteId(), () -> !ends.isEmpty());
    }

    private static List<Object> watch(Section section) {
        List<Object> ends = new CopyOnWriteArrayList<>();
        section.addObserver((s, message, data) -> {
            if (message == Section.SectionMessageType.END_UPDATE) {
                ends.add(data);
            }
        });
        return ends;
    }
}
