package flipboard.create_magazine

import flipboard.model.Magazine
import flipboard.service.Section
import rx.functions.Func1

/**
 * Once the new magazine has been added to the favorites, gives the magazine itself on, whatever
 * favorites list the server answered with.
 */
internal class MagazineCreatedAction(private val magazine: Magazine) : Func1<List<Section>, Magazine> {
    override fun call(favorites: List<Section>): Magazine = magazine
}
