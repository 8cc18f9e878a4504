/*
 * Edit passing the item's id to the Api's restore call.
 */
package app.dalriro

import app.dalriro.data.Api
import app.dalriro.data.Item

class Restore : Edit {
    override suspend fun invoke(api: Api, item: Item) {
        api.restore(item.id)
    }
}
