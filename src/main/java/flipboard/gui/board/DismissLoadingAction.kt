package flipboard.gui.board

import flipboard.gui.dialog.LoadingDialog2
import flipboard.service.Section
import rx.functions.Action1

/**
 * Takes the loading dialog away once the favorites come back.
 */
internal class DismissLoadingAction(private val dialog: LoadingDialog2) : Action1<List<Section>> {
    override fun call(sections: List<Section>) {
        dialog.dismissAllowingStateLoss()
    }
}
