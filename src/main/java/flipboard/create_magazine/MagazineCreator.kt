package flipboard.create_magazine

import flipboard.io.MessageBus
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.FlipboardUtils
import rx.Observable
import rx.functions.Func1

/**
 * Tracks the created magazine and, when the activity asks for it, also adds the new magazine as a favorite section.
 */
internal class MagazineCreator<T, R>(private val activity: CreateCustomMagazineActivity) : Func1<Any, Any> {
    /**
     * o must be a Magazine; any other type throws ClassCastException here. The magazine is tracked
     * and added to the user before the favorites branch, so it is recorded either way.
     */
    override fun call(o: Any): Any {
        val magazine = o as Magazine
        FlipboardUtils.trackMagazineEvent(magazine, "magazine_create")
        FlipboardManager.instance.user.addMagazine(magazine)
        return if (CreateCustomMagazineActivity.shouldAddToFavorites(this.activity)) {
            // The last argument marks the section private only for privateMagazine visibility.
            val section = Section(magazine.remoteid, Section.TYPE_MAGAZINE, magazine.title, "flipboard", null, magazine.magazineVisibility === Section.MagazineVisibility.privateMagazine)
            MessageBus.addFavorite2(section, "magazine_creation").map(MagazineCreatedAction(magazine))
        } else {
            // emit the created magazine unchanged
            Observable.just(magazine)

        }
    }
}
