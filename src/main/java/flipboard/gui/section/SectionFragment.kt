package flipboard.gui.section

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import flipboard.activities.BaseFragment
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionUpdater
import flipboard.service.audio.MediaPlayerService

/**
 * A section's pages on a screen of their own (SectionActivity): the section named by the remote
 * id, found among the user's or made from the id, shown by a [SectionView] and refreshed from the
 * server when the screen opens. A section opened from outside the app (a new launch, a link)
 * starts on its cover page.
 */
class SectionFragment : BaseFragment() {

    lateinit var sectionView: SectionView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val args = arguments ?: Bundle()
        val remoteId = args.getString(ARG_SECTION_ID) ?: Section.COVER_STORIES_ID
        val section = FlipboardManager.instance.user.findOrCreateSection(remoteId, null, null, "flipboard", null)
        sectionView = SectionView(args.getString(ARG_NAV_FROM) ?: "section", true, section, this, true, true,
                args.getBoolean(ARG_FROM_OUTSIDE), null, { activity as? FlipboardActivity })
        sectionView.pullToRefreshEnabled = true
        sectionView.bindPager(savedInstanceState?.getBundle(STATE_SECTION_VIEW))
        // A section opened afresh is loaded from the server (the pages then load more as the user
        // flips towards the end).
        if (savedInstanceState == null) {
            SectionUpdater.refreshSection(section, false)
        }
        // The pages, with the audio control over them (it opens the player screen while audio plays).
        val screen = FrameLayout(inflater.context)
        screen.addView(sectionView.contentView)
        inflater.inflate(R.layout.section_audio_control, screen)
        return screen
    }

    override fun onResume() {
        super.onResume()
        view?.findViewById<View>(R.id.audio_control)?.visibility = if (MediaPlayerService.currentTrack() != null) View.VISIBLE else View.GONE
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (::sectionView.isInitialized) {
            outState.putBundle(STATE_SECTION_VIEW, sectionView.saveState())
        }
    }

    override fun onDestroyView() {
        if (::sectionView.isInitialized) {
            sectionView.destroy()
        }
        super.onDestroyView()
    }

    /** A screen the pages opened (an item's detail) came back: the pages show the section's items again. */
    fun handleResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RequestCodes.detailRequestCode() && ::sectionView.isInitialized) {
            sectionView.adapter?.notifyChanged()
        }
    }

    /** The items on the page shown now. */
    fun getCurrentFeedItems(): List<FeedItem> {
        if (!::sectionView.isInitialized) {
            return emptyList()
        }
        return sectionView.paginator.items.getOrNull(sectionView.pager.currentItem)?.items ?: emptyList()
    }

    companion object Factory {
        private const val ARG_SECTION_ID = "sid"
        private const val ARG_NAV_FROM = "flipboard_nav_from"
        private const val ARG_FROM_OUTSIDE = "opened_from_outside"
        private const val STATE_SECTION_VIEW = "section_view"

        @JvmStatic
        fun create(sectionId: String?, navFrom: String?, openedFromOutside: Boolean): SectionFragment =
                SectionFragment().apply {
                    arguments = Bundle().apply {
                        putString(ARG_SECTION_ID, sectionId)
                        putString(ARG_NAV_FROM, navFrom)
                        putBoolean(ARG_FROM_OUTSIDE, openedFromOutside)
                    }
                }
    }
}
