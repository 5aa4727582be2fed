/*
 * Sheets and the full guide are opened through static entry points, and each records a usage
 * event. The nested classes are Rx callbacks. Mappers reduce a section's feed items to a subtitle
 * string or a list of magazine links. Binders put those results, or a magazine or section list,
 * into the guide's views. The overflow click classes dismiss the guide sheet and then show the
 * section's actions. Every list goes through bindRows, which installs a fresh layout manager and
 * adapter each time.
 */
package flipboard.gui.board

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import flipboard.activities.ContentGuideActivity
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.FLTextView
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.Magazine
import flipboard.model.SectionListResult
import flipboard.model.TocSection
import flipboard.service.Section
import flipboard.toolbox.events.DefaultSubscriber
import flipboard.toolbox.setTextOrGone
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActionSheet
import flipboard.util.ImageManager
import flipboard.util.NavigationHelper
import rx.functions.Action1
import rx.functions.Func1

/**
 * The guides a tap on a section's title opens (see SectionView.showContentGuide): the full
 * content guide, and sheets that list what a magazine, board, profile or topic is made of, each
 * with an overflow button for the section's actions.
 */
object ContentGuide {

    /**
     * Passed as the nav_from of sections opened from guide rows, and sent as the type of the
     * display event in trackShown.
     */
    private const val NAV_FROM = "content_guide"

    /** Opens the whole content guide at its top level. */
    @JvmStatic
    fun showContentGuide(activity: FlipboardActivity, section: Section, method: UsageEvent.MethodEventData, navFrom: String) {
        // The tap is recorded before the content guide activity starts.
        trackUsage(method, navFrom, section)
        ContentGuideActivity.startContentGuide(activity, null)
    }

    /** A sheet with the sections the board gathers, followed by the section's actions. */
    @JvmStatic
    fun showBoardGuide(activity: FlipboardActivity, section: Section, board: TocSection?, navFrom: String) {
        val sheet = ActionSheet.create(activity)
        // With a null board or no subsections, the sheet holds only the section actions. Each row
        // is titled by the subsection's title, or by its remoteid when the title is null.
        board?.subsections?.forEach { subsection ->
            sheet.addItem(subsection.title ?: subsection.remoteid) {
                // A new Section is built from the subsection on every tap.
                NavigationHelper.openSection(activity, Section(subsection), NAV_FROM)
            }
        }
        // Added after the subsection rows, so the actions come last. The method is always
        // content_guide, whatever method the caller received.
        MagazineDialogs.showSectionActions(sheet, activity, section, UsageEvent.MethodEventData.content_guide, navFrom)
        // The display event is sent before the sheet is shown.
        trackShown(section)
        sheet.show()
    }

    /** The magazine's contributors sheet: the contributors' screen, and inviting others to contribute. */
    @JvmStatic
    fun showContributors(activity: FlipboardActivity, section: Section, magazine: Magazine, navFrom: String) {
        val sheet = ActionSheet.create(activity)
        sheet.setHeader(R.string.magazine_menu_edit_contributors)
        sheet.addItem(R.string.magazine_invite_contributors) {
            MagazineDialogs.inviteContributor(magazine, activity, navFrom)
        }
        sheet.addItem(R.string.manage_people_title) {
            NavigationHelper.openMagazineContributors(activity, section.remoteId, navFrom)
        }
        // The contributors sheet records a tap_action event, not the display event that trackShown
        // sends.
        trackUsage(UsageEvent.MethodEventData.content_guide, navFrom, section)
        sheet.show()
    }

    @JvmStatic
    fun trackShown(section: Section) {
        // Records that a guide was displayed, with type content_guide and the section's remote id.
        UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.section)
                .set(UsageEvent.CommonEventData.type, NAV_FROM)
                .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                .submit()
    }

    @JvmStatic
    fun trackUsage(method: UsageEvent.MethodEventData, navFrom: String, section: Section?) {
        // When section is null, null is passed as the section id.
        UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.section)
                .set(UsageEvent.CommonEventData.method, method)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .set(UsageEvent.CommonEventData.section_id, section?.remoteId)
                .submit()
    }

    /** The sections a magazine is made from, as rows that open them. */
    class MagazineGuideListBinder(private val list: RecyclerView, private val activity: FlipboardActivity) : Action1<SectionListResult> {
        override fun call(result: SectionListResult) {
            // A null item list yields an empty guide list rather than a failure.
            val items = result.items.orEmpty()
            // Titles and taps come from the same items list, so a row's position indexes the item
            // it opens.
            bindRows(list, items.map { it.title }) { NavigationHelper.openSection(activity, Section(items[it]), NAV_FROM) }
        }
    }

    /** The magazine's description under its title. */
    class MagazineGuideSubtitleBinder(private val activity: FlipboardActivity, private val section: Section, private val sheet: ActionSheet,
                                      private val subtitle: FLTextView) : Action1<Magazine> {
        override fun call(magazine: Magazine) {
            subtitle.setTextOrGone(magazine.description)
        }
    }

    /** Closes the guide and shows the section's actions. */
    open class SectionOverflowClick(private val sheet: ActionSheet, protected val activity: FlipboardActivity, protected val section: Section,
                                    protected val navFrom: String) : View.OnClickListener {
        override fun onClick(view: View) {
            // The guide sheet is dismissed before the action sheet opens, so the two sheets are
            // not both on screen.
            sheet.dismiss()
            showActions()
        }

        /**
         * Open so subclasses can show a different menu. By default it builds a fresh sheet holding
         * only the section's actions.
         */
        open fun showActions() {
            val actions = ActionSheet.create(activity)
            MagazineDialogs.showSectionActions(actions, activity, section, UsageEvent.MethodEventData.content_guide, navFrom)
            actions.show()
        }
    }

    /** For a magazine, the actions include editing it when the user made it. */
    class MagazineGuideOverflowClick(sheet: ActionSheet, activity: FlipboardActivity, section: Section, navFrom: String) :
            SectionOverflowClick(sheet, activity, section, navFrom) {
        /**
         * This replaces the plain action sheet with the magazine menu. onClick still dismisses the
         * guide sheet first.
         */
        override fun showActions() = MagazineDialogs.showSectionMenu(activity, section, UsageEvent.MethodEventData.content_guide, navFrom)
    }

    /**
     * Has no override, so it behaves exactly like SectionOverflowClick. The same holds for the
     * next two classes.
     */
    class HeaderGuideOverflowClick(sheet: ActionSheet, activity: FlipboardActivity, section: Section, navFrom: String) :
            SectionOverflowClick(sheet, activity, section, navFrom)

    class ProfileGuideOverflowClick(sheet: ActionSheet, activity: FlipboardActivity, section: Section, navFrom: String) :
            SectionOverflowClick(sheet, activity, section, navFrom)

    class TopicGuideOverflowClick(sheet: ActionSheet, activity: FlipboardActivity, section: Section, navFrom: String) :
            SectionOverflowClick(sheet, activity, section, navFrom)

    /** The sources of the section's stories, e.g. "example.com, news.org". */
    class HeaderGuideMapper private constructor() : Func1<List<FeedItem>, String?> {
        /**
         * Each item contributes its source domain, or its author's name when the domain is null;
         * items with neither contribute nothing. For example, "a.com", then (null, "Ann"), then
         * "a.com" gives "a.com, Ann". No items gives null rather than "".
         */
        override fun call(items: List<FeedItem>): String? =
                items.mapNotNull { it.sourceDomain ?: it.authorDisplayName }.distinct().joinToString(", ").ifEmpty { null }

        /**
         * The constructor is private and the mapper holds no state, so this one instance is
         * shared.
         */
        companion object {
            @JvmField
            val INSTANCE = HeaderGuideMapper()
        }
    }

    class HeaderGuideSubtitleBinder(private val activity: FlipboardActivity, private val subtitle: FLTextView) : DefaultSubscriber<String?>() {
        override fun onNext(value: String?) {
            subtitle.setTextOrGone(value)
        }
    }

    /** The magazines the profile's stories were flipped into, once each. */
    class ProfileGuideMapper private constructor() : Func1<List<FeedItem>, List<FeedSectionLink>> {
        /**
         * Topic and other link types are dropped. Duplicates are matched by remoteid and the first
         * occurrence is kept: two stories flipped into magazine "m1" yield one link.
         */
        override fun call(items: List<FeedItem>): List<FeedSectionLink> =
                items.flatMap { it.sectionLinks.orEmpty() }.filter { it.type == FeedSectionLink.TYPE_MAGAZINE }.distinctBy { it.remoteid }

        companion object {
            @JvmField
            val INSTANCE = ProfileGuideMapper()
        }
    }

    class ProfileGuideListBinder(private val activity: FlipboardActivity, private val section: Section, private val list: RecyclerView) :
            DefaultSubscriber<List<FeedSectionLink>>() {
        override fun onNext(value: List<FeedSectionLink>) {
            // The rows and their taps come from the same value list, so a position maps to its own
            // link.
            bindRows(list, value.map { it.title }) { NavigationHelper.openSectionLink(activity, value[it], NAV_FROM) }
        }
    }

    /** A topic's guide: its title and logo, its sources, and the related topics its stories link to. */
    class TopicGuideBinder(private val activity: FlipboardActivity, private val section: Section, private val header: FLTextView,
                           private val overflow: ImageView, private val logo: ImageView, private val subtitle: FLTextView,
                           private val list: RecyclerView) : DefaultSubscriber<List<FeedItem>>() {
        override fun onNext(value: List<FeedItem>) {
            header.text = section.getTitle()
            // The overflow button is shown only once items arrive.
            overflow.visibility = View.VISIBLE
            val image = section.tocSection.imageUrl
            // Visibility is set both ways, so a rebind to a section without an image hides an
            // earlier logo.
            logo.visibility = if (image != null) View.VISIBLE else View.GONE
            if (image != null) {
                ImageManager.with(activity).load(image).loadInto(logo)
            }
            // Reuses the header mapper, so a topic's subtitle lists the same sources a header
            // guide would.
            subtitle.setTextOrGone(HeaderGuideMapper.INSTANCE.call(value))
            // Topic links from all stories, excluding the section itself (compared by remoteid)
            // and deduplicated by remoteid, keeping the first occurrence.
            val topics = value.flatMap { it.sectionLinks.orEmpty() }
                    .filter { it.type == FeedSectionLink.TYPE_TOPIC && it.remoteid != section.remoteId }.distinctBy { it.remoteid }
            bindRows(list, topics.map { it.title }) { NavigationHelper.openSectionLink(activity, topics[it], NAV_FROM) }
        }
    }

    /** Shows the titles as rows of the list; a tap on a row runs onClick with its position. */
    private fun bindRows(list: RecyclerView, titles: List<String?>, onClick: (Int) -> Unit) {
        // Every call replaces both the layout manager and the adapter, so earlier rows are
        // discarded rather than merged.
        list.layoutManager = LinearLayoutManager(list.context)
        list.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount(): Int = titles.size

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                // 12dp in pixels. For example, at density 2.0 it is 24px.
                val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, parent.resources.displayMetrics).toInt()
                val row = TextView(parent.context).apply { setPadding(padding, padding, padding, padding) }
                return object : RecyclerView.ViewHolder(row) {}
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                (holder.itemView as TextView).text = titles[position]
                // The position is read when the row is tapped, not when it was bound, so a
                // recycled row reports its current place.
                holder.itemView.setOnClickListener { onClick(holder.adapterPosition) }
            }
        }
    }
}
