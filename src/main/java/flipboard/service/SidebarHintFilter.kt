/*
 * Predicate over sidebar render hints: true for a pagebox profile in profile style when the
 * current user does not own the section.
 */
package flipboard.service

import flipboard.model.SidebarGroup

class SidebarHintFilter(private val section: Section) : (SidebarGroup.RenderHints) -> Boolean {

    override fun invoke(hints: SidebarGroup.RenderHints): Boolean {
        return hints.style == Section.PROFILE_STYLE
                && hints.type == Section.PAGEBOX_PROFILE_TYPE
                && !section.isOwnedBy(AppManager.currentUser())
    }
}
