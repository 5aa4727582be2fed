package flipboard.create_magazine

import e.c.g
import flipboard.model.Magazine
import flipboard.service.Section

/**
 * Once the new magazine has been added to the favorites, gives the magazine itself on, whatever
 * favorites list the server answered with.
 */
internal class MagazineCreatedAction(private val magazine: Magazine) : g<List<Section>, Magazine> {
    override fun call(favorites: List<Section>): Magazine = magazine
}
