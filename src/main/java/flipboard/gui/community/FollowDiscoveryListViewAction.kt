package flipboard.gui.community

import flipboard.model.ConfigSection
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * Fills the rows of a follow-discovery list with the recommended profiles of its topic (the
 * content guide folder of that title, else the folder titled with the section's remote id, which
 * is where the paginator finds them when it places the follow page), on the main thread; rows
 * beyond them are hidden.
 */
class FollowDiscoveryListViewAction(private val topic: String, private val view: FollowDiscoveryListView, private val section: Section)
    : (Map<String, List<ConfigSection>>) -> Unit {

    override fun invoke(recommendations: Map<String, List<ConfigSection>>) {
        val profiles = recommendations[topic] ?: recommendations[section.remoteId] ?: emptyList()
        FlipboardManager.postToMainThread(Runnable {
            var index = 0
            for (i in 0 until view.childCount) {
                val row = view.getChildAt(i) as? FollowDiscoveryListItemView ?: continue
                if (index < profiles.size) {
                    row.setItem(profiles[index])
                    row.visibility = android.view.View.VISIBLE
                } else {
                    row.visibility = android.view.View.GONE
                }
                index++
            }
            view.requestLayout()
        })
    }
}
