/*
 * Builds a section page that shows a NoContentView header instead of feed items. The constructor
 * hands the base SectionPage a placeholder loading group from the companion factory, because that
 * group must exist before the instance does. The init block then sets the light background,
 * inflates and binds the header, and adds it. showLoading and hideLoading only toggle that
 * header's spinner.
 */
package flipboard.gui.section

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.View
import flipboard.app.AppInfo
import flipboard.app.R
import flipboard.gui.NoContentView
import flipboard.gui.section.item.SectionItem
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * A section page that is shown when no content is available for a section.
 */
class NoContentSectionPage(context: Context, section: Section, navFrom: String) :
        SectionPage(context, createSectionGroup(), section, null, navFrom) {

    /**
     * Assigned once in init before any other use, so showLoading and hideLoading can rely on it
     * being set.
     */
    var noContentView: NoContentView

    init {
        setBackgroundColor(ContextCompat.getColor(context, R.color.background_light))

        // The no_content layout's root must be a NoContentView; otherwise this cast throws during
        // construction.
        noContentView = View.inflate(context, R.layout.no_content, null) as NoContentView
        noContentView.setSection(section)

        addHeaderItem(noContentView as SectionItem)
    }

    override fun isGradientEnabled(): Boolean = false

    fun showLoading() {
        // Posted to the main thread so callers on background threads can toggle the spinner
        // safely.
        FlipboardManager.runOnMainThread {
            noContentView.setLoading(true)
        }
    }

    fun hideLoading() {
        FlipboardManager.runOnMainThread {
            noContentView.setLoading(false)
        }
    }

    companion object {
        /**
         * Creates a simple loading section group.
         */
        private fun createSectionGroup(): SectionGroup {
            // Needs at least one entry in AppInfo.availableTemplates, since get(0) throws on an
            // empty list; the unknown-type FeedItem only fills the required slot.
            return SectionGroup(null, AppInfo.availableTemplates.get(0) as SectionPageTemplate, FeedItem(FeedItem.TYPE_UNKNOWN), SectionGroup.PageType.LOADING)
        }
    }
}
