package flipboard.gui.section.item

/** Second name of [SectionItem], the view of one item on a page. */
typealias SectionItemView = SectionItem
