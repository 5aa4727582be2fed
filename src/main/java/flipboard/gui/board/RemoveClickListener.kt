package flipboard.gui.board

import android.support.v7.widget.RecyclerView
import android.view.View
import flipboard.io.MessageBus
import flipboard.service.Section
import flipboard.toolbox.ObservableUtil
import flipboard.toolbox.events.DefaultSubscriber

/**
 * A tap on a row's remove icon takes the section out of the user's favorites on the server; the
 * list is redrawn when the server has answered.
 */
internal class RemoveClickListener(private val adapter: RecyclerView.Adapter<*>, private val section: Section) : View.OnClickListener {
    override fun onClick(v: View) {
        ObservableUtil.ioToMain(MessageBus.removeFavorites(listOf(section), "edit_home"))
                .subscribe(object : DefaultSubscriber<List<Section>>() {
                    override fun onNext(value: List<Section>) {
                        adapter.notifyDataSetChanged()
                    }
                })
    }
}
