package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.model.TocSection
import flipboard.service.FlapRequests
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionManager
import flipboard.toolbox.ObservableUtil
import flipboard.toolbox.events.DefaultSubscriber
import flipboard.toolbox.usage.UsageEvent

/** The board (smart magazine) a section shows, as the server describes it; null for other sections. */
val Section.boardInfo: TocSection?
    get() = if (isBoard) tocSection else null

/** Deletes the user's boards. */
object SectionContainer {

    /**
     * Asks the server to delete the board; once it has, the section leaves the user's sections and
     * BOARD_REMOVED is posted. A failure shows the delete-failed toast.
     */
    @JvmStatic
    fun deleteBoard(section: Section, activity: FlipboardActivity, boardInfo: TocSection?, method: UsageEvent.MethodEventData, navFrom: String) {
        ObservableUtil.ioToMain(FlapRequests.client.destroyBoard(boardInfo?.boardId ?: section.boardId))
                .subscribe(object : DefaultSubscriber<flipboard.model.flapresponse.FlipboardBaseResponse>() {
                    override fun onNext(value: flipboard.model.flapresponse.FlipboardBaseResponse) {
                        MagazineDialogs.trackSectionEdit(section, UsageEvent.EventDataType.delete, method, navFrom, if (value.success) 1 else 0)
                        if (value.success) {
                            val user = FlipboardManager.instance.user
                            user.removeSection(section)
                            SectionManager.SectionEventData(SectionManager.AccountEvent.BOARD_REMOVED, user, section).subject.notifyObservers(section)
                        } else {
                            MagazineDialogs.showDeleteFailedToast(activity)
                        }
                    }

                    override fun onError(e: Throwable) {
                        MagazineDialogs.trackSectionEdit(section, UsageEvent.EventDataType.delete, method, navFrom, 0)
                        MagazineDialogs.showDeleteFailedToast(activity)
                    }
                })
    }
}
