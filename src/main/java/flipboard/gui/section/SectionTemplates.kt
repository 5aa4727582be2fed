package flipboard.gui.section

import flipboard.app.AppInfo
import flipboard.json.JsonParser
import flipboard.model.SectionPageTemplate

/**
 * The page templates that section pages are laid out with, bundled with the app in
 * assets/sectionTemplates.json and read once.
 */
object SectionTemplates {
    private val bundledTemplates: List<SectionPageTemplate> by lazy {
        JsonParser.parse(AppInfo.assets.open("sectionTemplates.json"), Array<SectionPageTemplate>::class.java)?.toList() ?: emptyList()
    }

    @JvmStatic
    fun getTemplates(): List<SectionPageTemplate> = bundledTemplates
}
