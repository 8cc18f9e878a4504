package app.dalriro

import app.dalriro.data.Item

/** Ascending by modification time; undated entries count as 0. */
class MtimeOrder : Comparator<Item> {
    /**
     * An undated item counts as 0, so it sorts before mtime 5.
     */
    override fun compare(a: Item, b: Item) =
        (a.mtime ?: 0L).compareTo(b.mtime ?: 0L)
}
