package flipboard.gui.section

import android.content.res.Configuration
import flipboard.activities.SettingsFragment
import flipboard.app.AppInfo
import flipboard.app.R
import flipboard.gui.dimen
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.model.SidebarGroup
import flipboard.service.AdMetrics
import flipboard.service.FlipboardManager
import flipboard.service.ItemResolver
import flipboard.service.Section
import flipboard.toolbox.AndroidUtil
import kotlin.math.ceil

/**
 * Chooses a template and the items for each page (SectionGroup) of a section.
 */
object SectionPageGrouper {
    @JvmStatic
    val defaultTemplate: SectionPageTemplate = SectionTemplates.DEFAULT
    /**
     * Large tablets use NUMBERED_LARGE, other tablets NUMBERED, and phones the default template.
     */
    private val numberedTemplate: SectionPageTemplate = if (AppInfo.isTablet) {
        if (AppInfo.resources.getBoolean(R.bool.is_tablet_large)) {
            SectionTemplates.NUMBERED_LARGE
        } else {
            SectionTemplates.NUMBERED
        }
    } else {
        defaultTemplate
    }
    private val toolbarHeight: Int by dimen(AppInfo.resources, R.dimen.action_bar_height)

    /**
     * @param section        the section being filled
     * @param franchiseItem  the franchise containing [FeedItem] that should be used to fill [SectionGroup] positions
     * @param pageWidth      the width of the the container of each [SectionGroup]
     * @param pageHeight     the height of the the container of each [SectionGroup].
     * @return A list of filled SectionGroups
     */
    @JvmStatic
    fun buildGroups(section: Section, franchiseItem: FeedItem, precedingGroups: List<SectionGroup>, pageWidth: Int, pageHeight: Int): List<SectionGroup> {
        // Items the user has muted are left out. Every item, muted or not, still gets the
        // franchise as its parent group.
        val groups = ArrayList<SectionGroup>()
        val franchiseItems = ArrayList<FeedItem>(franchiseItem.items?.size ?: 0)
        for (item in franchiseItem.items ?: emptyList<FeedItem>()) {
            if (!FlipboardManager.instance.user.isMuted(item)) {
                // An item is replaced only when all four hold: it is a likes group, an activity
                // item, a profile section, and the item is by the profile's own user.
                if (franchiseItem.groupType != "likes" || !item.isActivityItem ||
                        !section.isFlipboardProfile || !section.isUserId(item.userid)) {
                    franchiseItems.add(item)
                } else {
                    // In a profile's likes, the user's own activity items are replaced by the item they resolve to
                    val resolvedItem = ItemResolver.resolve(item)
                    // If resolving gives nothing, the activity item itself is kept.
                    franchiseItems.add(if (resolvedItem != null) resolvedItem else item)
                }
            }
            item.setParentGroup(franchiseItem)
        }
        // Grid and cover layouts are used only when there are enough items to fill the template.
        // When both apply, the three-up cover wins.
        val useFourUpGrid = franchiseItem.groupRenderHints?.preferredLayoutStyle == "fourUpGrid" &&
                franchiseItems.size >= SectionTemplates.fourUpGrid.numberOfItems
        val useThreeUpCover = franchiseItem.groupRenderHints?.preferredLayoutStyle == "threeUpCover" &&
                franchiseItems.size >= SectionTemplates.THREE_UP_COVER.numberOfItems
        var position = 0
        while (franchiseItems.isNotEmpty()) {
            // The cover and grid branches take every remaining item into one group and clear the
            // list, so the loop runs once. Otherwise layoutItems removes the items it used and the
            // loop repeats.
            val group = if (useThreeUpCover) {
                val template = SectionTemplates.THREE_UP_COVER
                val threeUpGroup = SectionGroup(section, template, franchiseItems, null, true, pageWidth, pageHeight, true)
                franchiseItems.clear()
                threeUpGroup
            } else if (useFourUpGrid) {
                val fourUpGroup = SectionGroup(section, SectionTemplates.fourUpGrid, franchiseItems, null, true, pageWidth, pageHeight, true)
                franchiseItems.clear()
                fourUpGroup
            } else {
                val (newGroup, itemsToRemove) = layoutItems(section, franchiseItems, precedingGroups, ArrayList<SidebarGroup>(), pageWidth, pageHeight, true)
                franchiseItems.removeAll(itemsToRemove)
                newGroup
            }
            group?.let {
                val info = FranchiseInfo(franchiseItem)
                info.title = franchiseItem.title
                franchiseItem.detailSectionLink?.let {
                    info.remoteId = it.remoteid
                    info.sectionTitle = it.title
                }
                // Groups are indexed from 0 within the franchise. Three groups get indices 0, 1
                // and 2, and each gets count 3 after the loop.
                info.index = position++
                group.franchise = info
                groups.add(group)
            }
        }
        // Now that we have all groups, we know how many there are
        groups.forEach { it.franchise.count = groups.size }
        return groups
    }

    /**
     * @return A [Pair] that minimally includes a filled [SectionGroup] with the best candidate template for the given position, along with a
     * list of items for the group
     */
    @JvmStatic
    fun layoutItems(
            section: Section,
            items: List<FeedItem>,
            precedingGroups: List<SectionGroup>,
            pageboxes: MutableList<SidebarGroup>,
            pageWidth: Int,
            pageHeight: Int,
            view: Boolean): Pair<SectionGroup?, List<FeedItem>> {
        // Empty input gives no group and no used items.
        if (items.isEmpty()) {
            return Pair(null, emptyList())
        }

        // The toolbar covers part of the page, so templates are fitted to the height that remains.
        val effectivePageHeight = pageHeight - toolbarHeight

        var group: SectionGroup? = null
        val isPortrait = AppInfo.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

        val forcedTemplate = SettingsFragment.forcedSectionTemplate
        // A template forced in settings overrides all other choices, but only when there are
        // enough items to fill it. Otherwise normal selection continues.
        if (forcedTemplate != null) {
            if (forcedTemplate.numberOfItems <= items.size) {
                group = SectionGroup(section, forcedTemplate, items, null, isPortrait, pageWidth, effectivePageHeight, view)
            }
        }

        // "Numbered" sections make special groups
        if (group != null) {
            // The forced template is used as is
        } else if (section.meta2.numbered) {
            group = SectionGroup(section, numberedTemplate, items, null, isPortrait, pageWidth, effectivePageHeight, view)
        } else {
            // Albums and section covers are laid out alone with the default template
            val albumFeedItem = items[0]
            // Only the first item is checked; it becomes a page by itself.
            if (albumFeedItem.isAlbum || albumFeedItem.isSectionCover) {
                group = SectionGroup(section, defaultTemplate, albumFeedItem, SectionGroup.PageType.REGULAR)
            }

            if (group == null) {
                val lookAheadDepth = GroupLog.lookAheadDepth()

                group = pickBestTemplate(section, items, precedingGroups, pageboxes,
                        pageWidth, effectivePageHeight, isPortrait,
                        lookAheadDepth, view)
            }
        }

        if (group != null) {
            // The count continues from the latest earlier group with a count. A group with count 4
            // and 3 items gives 4 + 2 = 6, so this group gets count 7. With no such group the
            // count is 1.
            var startingPageIndex = 0
            var i = precedingGroups.size - 1
            while (i >= 0 && startingPageIndex == 0) {
                val g = precedingGroups[i]
                if (g.count > 0) {
                    startingPageIndex = g.count + if (g.items.size > 0) g.items.size - 1 else 0
                }
                i--
            }
            group.count = startingPageIndex + 1
        }

        // pickBestTemplate can return null. The fallback puts the first item alone on the default
        // template, and the count block above is skipped for it.
        val g = group ?: SectionGroup(section, defaultTemplate, items.first(), SectionGroup.PageType.REGULAR)
        val usedItems = GroupItems.itemsOf(g)
        // Log info
        if (GroupLog.log.isEnabled) {
            val screenWidth = AndroidUtil.getScreenWidth()
            val screenHeight = AndroidUtil.getScreenHeight()
            val templateAreas = g.template.getAreas(isPortrait)
            GroupLog.log.debug("template %s - %s", g.template.name, g.template.description)
            for (index in 0 until g.items.size) {
                val itemBuilder = StringBuilder()
                val item = g.items[index]
                // Scores are recomputed only for the log. Item index i is scored against template
                // area i.
                val s = SectionGroup.scoreItem(screenWidth, screenHeight, templateAreas[index], section, item, isPortrait, itemBuilder)
                GroupLog.log.debug("item score, " + item.hashCode()
                        + ", " + s
                        + ", " + item.type
                        + ", " + item.id
                        + ", " + item.title
                        + ", " + itemBuilder
                )
            }
            GroupLog.log.debug("group score, %d", g.score)
        }
        return Pair(g, usedItems)
    }

    /**
     *
     * @param section             the section being built
     * @param unusedFeedItems     unused feedItems from the section's current page
     * @param previousGroups      groups from earlier pages
     * @param remainingPageboxes  pageboxes not placed yet
     * @param screenWidth         screen width of groups container
     * @param screenHeight        screen height of groups container
     * @param isPortrait          if the group will be displayed in landscape or portrait
     * @param lookAheadIterations number of pages to look ahead
     * @return A [SectionGroup] with the best template and feedItems for the position.
     */
    private fun pickBestTemplate(
            section: Section,
            unusedFeedItems: List<FeedItem>,
            previousGroups: List<SectionGroup>,
            remainingPageboxes: MutableList<SidebarGroup>,
            screenWidth: Int,
            screenHeight: Int,
            isPortrait: Boolean,
            lookAheadIterations: Int,
            view: Boolean): SectionGroup? {

        var pageboxGroup: SidebarGroup? = null
        var bestTemplateGroup: SectionGroup? = null

        // NYT and FT sections change which templates are allowed as the first page, and drop the
        // default template on tablets.
        val serviceIsNYT = "nytimes" == section.contentService
        val serviceName = section.contentService
        val useFT = "ft" == serviceName
        val viewIsNYTOrFT = serviceIsNYT || useFT

        // Area to store all the templates we will be using
        val availableTemplates = ArrayList<SectionPageTemplate>()
        for (t in AppInfo.availableTemplates) {
            // The first page only tries templates allowed as a first page.
            if (previousGroups.isEmpty() && !t.isAllowedAsFirstPage(viewIsNYTOrFT)) {
                continue
            }

            // NYT and FT sections on tablets don't use the default template
            if (viewIsNYTOrFT && AppInfo.isTablet && t === defaultTemplate) {
                continue
            }
            availableTemplates.add(t)
        }

        // Score deduction values for each repeated template type, by distance to the earlier page
        val templateGroupScoreDeductions = if (AppInfo.isTablet) intArrayOf(500, 100, 120, 400, 10) else intArrayOf(50, 15, 5, 5)

        // Check pageboxes to see if we can add one to this position.
        val numberPreviousGroups = previousGroups.size
        var hasEduModule = false
        // Takes the first inline pagebox whose page index has been reached and that has items or
        // is an edu module. hasEduModule therefore describes the chosen box.
        for (box in remainingPageboxes) {
            if (pageboxGroup != null) {
                break
            }

            val hints = box.pageboxHints
            if (hints != null && hints.pageIndex <= numberPreviousGroups && box.showInline) {
                hasEduModule = if (SidebarGroup.RenderHints.EDU_MODULES.contains(hints.type)) true else false
                if (box.hasItems() || hasEduModule) {
                    pageboxGroup = box
                }
            }
        }

        // A pagebox that is not an edu module is placed in every candidate template. An edu module
        // box takes a page of its own.
        if (pageboxGroup == null || !hasEduModule) {
            for (template in availableTemplates) {
                // Skip if there are not enough feed items
                if (template.numberOfItems > unusedFeedItems.size) {
                    GroupLog.log.debug("Can't try " + template.name + ", not enough items")
                    continue
                }

                // if this section has been overused recently, exclude
                if (template.maxFrequency > 0) {
                    // Example: maxFrequency 0.25 gives a window of ceil(4) = 4. With 10 earlier
                    // groups, the groups at indices 9, 8 and 7 are checked. With 0 or 1 earlier
                    // groups the loop is empty, so the first pages are never excluded.
                    val windowSize = Math.min(ceil((1.0f / template.maxFrequency).toDouble()).toInt(), previousGroups.size - 1)
                    val startIndex = previousGroups.size - windowSize
                    val endIndex = previousGroups.size - 1
                    var excluded = false
                    for (i in endIndex downTo startIndex + 1) {
                        val previousGroup = previousGroups[i]
                        if (previousGroup.template === template) {
                            GroupLog.log.debug("Can't try " + template.name + ", it was excluded because it was overused")
                            excluded = true
                            break
                        }
                    }
                    if (excluded) {
                        continue
                    }
                }

                var ourGroup = SectionGroup(section, template, unusedFeedItems, pageboxGroup, isPortrait, screenWidth, screenHeight, view)
                GroupLog.log.debug("Trying " + template.name + " with " + unusedFeedItems.size
                        + " items left. Initial score is " + ourGroup.score)

                // Increase variety of the view by adding inequality between group scores
                for (i in previousGroups.indices.reversed()) {
                    val previousGroup = previousGroups[i]
                    val pos = previousGroups.size - i
                    // Prevent index out of bounds exception
                    if (pos == templateGroupScoreDeductions.size) break
                    for (types in template.types) {
                        for (pgT in previousGroup.template.types) {
                            if (types == pgT) {
                                ourGroup.score = ourGroup.score - templateGroupScoreDeductions[pos - 1] / template.types.size
                            }
                        }
                    }
                }

                var lookAheadGroup: SectionGroup? = null
                // If we need to look ahead...
                if (lookAheadIterations > 0) {
                    GroupLog.log.debug("Score for " + template.name + " without looking ahead: " + ourGroup.score)

                    // List for use in next iteration of search
                    val nextQueue = ArrayList(unusedFeedItems)
                    // The next page is chosen from the items this group leaves unused.
                    nextQueue.removeAll(ourGroup.items)

                    val feedTemplates = ArrayList<SectionGroup>(previousGroups)
                    feedTemplates.add(ourGroup)

                    //remove the the pagebox from our calculation
                    val lookAheadPageboxes = remainingPageboxes.toMutableList()
                    val ourPageBox = ourGroup.pagebox
                    if (ourPageBox != null) {
                        lookAheadPageboxes.remove(ourPageBox)
                    }

                    /*
                      nextQueue is the list of items that haven't been used for OUR current group.
                      The next page is picked from them with one look-ahead level less.
                     */
                    GroupLog.log.debug("Looking ahead " + lookAheadIterations + " pages")
                    // Each level recurses with one less iteration, so the recursion ends when it
                    // reaches 0.
                    lookAheadGroup = pickBestTemplate(section, nextQueue, feedTemplates, lookAheadPageboxes,
                            screenWidth, screenHeight, isPortrait, lookAheadIterations - 1,
                            view)

                    if (lookAheadGroup != null) {
                        // A template is judged by its own score plus the score of the best page
                        // that would follow it.
                        ourGroup.score = ourGroup.score + lookAheadGroup.score
                        GroupLog.log.debug("Score for " + template.name + " after looking ahead: " + ourGroup.score)
                    } else {
                        GroupLog.log.debug("Nothing to look ahead to for " + template.name)
                    }
                }


                // Select the best template for the position. Compare with our own rendition and keep the best one
                if (bestTemplateGroup != null) {
                    // On equal scores the earlier template is kept, so the order of
                    // AppInfo.availableTemplates breaks ties.
                    if (bestTemplateGroup.score >= ourGroup.score) {
                        ourGroup = bestTemplateGroup // we'll keep the winner around
                    }
                }

                bestTemplateGroup = ourGroup
            }
        } else {
            // An edu module pagebox takes the whole page
            bestTemplateGroup = SectionGroup(section, pageboxGroup)
        }

        if (pageboxGroup != null) {
            // Removed from the caller's list so later pages do not place the same pagebox again.
            remainingPageboxes.remove(pageboxGroup)
        }

        // Null when no template had enough items or every candidate was excluded.
        return bestTemplateGroup
    }

    @JvmStatic
    fun newFavoriteCoverGroup(): SectionGroup {
        return SectionGroup(SectionGroup.PageType.FAVORITE_COVER)
    }

    @JvmStatic
    fun newLoadingGroup(): SectionGroup {
        return SectionGroup(SectionGroup.PageType.LOADING)
    }

    @JvmStatic
    fun newNoContentGroup() = SectionGroup(SectionGroup.PageType.NO_CONTENT)

    @JvmStatic
    fun newAdGroup(section: Section, ad: AdMetrics.AdDisplayInfo): SectionGroup {
        // A placeholder item gives the ad page its type and service.
        val item = FeedItem()
        item.type = "image"
        item.service = section.service
        return SectionGroup(section, defaultTemplate, item, ad)
    }

    @JvmStatic
    fun newFollowDiscoveryGroup(section: Section): SectionGroup {
        val item = FeedItem()
        // A placeholder item gives the page its follow-discovery type.
        item.type = "follow_discovery"
        return SectionGroup(section, defaultTemplate, item, SectionGroup.PageType.REGULAR)
    }
}
