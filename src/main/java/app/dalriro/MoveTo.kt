/*
 * Edit moving an item, by id, to the constructor's path.
 */
package app.dalriro

import app.dalriro.data.Api
import app.dalriro.data.Item

class MoveTo(private val path: String) : Edit {
    override suspend fun invoke(api: Api, item: Item) {
        api.move(item.id, path)
    }
}
