package app.dalriro

import app.dalriro.data.Api
import app.dalriro.data.Item

/** An edit made through the [Api] on one item. */
interface Edit :
    suspend (Api, Item) -> Unit

/**
 * Holds only the target path, so one instance serves every item.
 */
class CopyTo(private val path: String) : Edit {
    override suspend fun invoke(api: Api, item: Item) {
        api.copy(item.id, path)
    }
}
