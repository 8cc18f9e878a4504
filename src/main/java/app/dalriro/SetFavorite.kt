/*
 * Edit passing the item's id and fixed on to setFavorite.
 */
package app.dalriro

import app.dalriro.data.Api
import app.dalriro.data.Item

class SetFavorite(private val on: Boolean) : Edit {
    override suspend fun invoke(api: Api, item: Item) {
        api.setFavorite(item.id, on)
    }
}
