package flipboard.gui.section

/** Second name of [SectionEvents], the usage counts that item views report the items they show to. */
typealias SectionViewUsageTracker = SectionEvents
