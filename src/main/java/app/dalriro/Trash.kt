/*
 * Edit passing the item's id to the Api's trash call.
 */
package app.dalriro

import app.dalriro.data.Api
import app.dalriro.data.Item

class Trash : Edit {
    override suspend fun invoke(api: Api, item: Item) {
        api.trash(item.id)
    }
}
