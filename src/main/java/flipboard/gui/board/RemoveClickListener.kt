package flipboard.gui.board

import android.view.View
import flipboard.io.MessageBus
import flipboard.service.Section
import flipboard.toolbox.ObservableUtil
import flipboard.toolbox.events.DefaultSubscriber

/**
 * A tap on a row's remove icon takes the section out of the user's favorites on the server; the
 * sheet then shows the favorites the server answers with.
 */
internal class RemoveClickListener(private val section: Section, private val showFavorites: (List<Section>) -> Unit) : View.OnClickListener {
    override fun onClick(v: View) {
        ObservableUtil.ioToMain(MessageBus.removeFavorites(listOf(section), "edit_home"))
                .subscribe(object : DefaultSubscriber<List<Section>>() {
                    override fun onNext(value: List<Section>) {
                        showFavorites(value)
                    }
                })
    }
}
