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

    /** The bundled templates that the page grouper names. */
    val DEFAULT: SectionPageTemplate by lazy { named("default") }
    val NUMBERED: SectionPageTemplate by lazy { named("numbered") }
    val NUMBERED_LARGE: SectionPageTemplate by lazy { named("numbered_large") }
    val THREE_UP_COVER: SectionPageTemplate by lazy { named("three_up_cover") }
    val fourUpGrid: SectionPageTemplate by lazy { named("four_up_grid") }

    private fun named(name: String): SectionPageTemplate = bundledTemplates.first { it.name == name }
}
