package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.gui.section.SectionView
import flipboard.service.Section

/** A page of the home carousel, by its position: the profile, a section, or the closing find-your-passion page. */
sealed class CarouselPage(var index: Int) {
    class ProfilePage(index: Int) : CarouselPage(index)

    class SectionCarouselPage(index: Int, val section: Section) : CarouselPage(index) {
        /** The section's pages while the carousel page exists. */
        var sectionView: SectionView? = null
        /** Resumes the section's pages with the activity. */
        var lifecycleCallback: FlipboardActivity.LifecycleCallback? = null
    }

    class FindPassion(index: Int) : CarouselPage(index)

    override fun toString(): String = "${javaClass.simpleName}[$index]"
}
