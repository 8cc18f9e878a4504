/*
 * Edit passing the item's id to the Api's purge call.
 */
package app.dalriro

import app.dalriro.data.Api
import app.dalriro.data.Item

class Purge : Edit {
    override suspend fun invoke(api: Api, item: Item) {
        api.purge(item.id)
    }
}
