package app.dalriro

import app.dalriro.data.Api
import app.dalriro.data.Item

/** Empties the whole recycle bin; the item it is handed is not used. */
class EmptyTrash : Edit {
    /**
     * [item] is ignored; each call empties the whole bin again.
     */
    override suspend fun invoke(api: Api, item: Item) {
        api.emptyTrash()
    }
}
