@file:JvmName("SectionTitleBus")

package flipboard.model

import flipboard.toolbox.events.EventBus

/** A section's toc entry each time its title changes, so that the screens showing the title redraw it. */
@JvmField
val sectionTitleBus = EventBus<TocSection>()
