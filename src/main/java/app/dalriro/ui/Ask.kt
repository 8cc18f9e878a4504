package app.dalriro.ui

import app.dalriro.data.Item

/** A modal prompt layered over the browser. */
internal sealed interface Ask {
    data object NewFolder : Ask
    class Rename(val item: Item) : Ask
    /**
     * Prompts that act on items carry them; NewFolder and EmptyTrash carry nothing.
     */
    class Purge(val items: List<Item>) : Ask
    class Copy(val items: List<Item>) : Ask
    class Move(val items: List<Item>) : Ask
    data object EmptyTrash : Ask
}
