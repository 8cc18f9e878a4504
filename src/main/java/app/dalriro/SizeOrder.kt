package app.dalriro

import app.dalriro.data.Item

/** Ascending by size; entries without a size count as 0. */
class SizeOrder : Comparator<Item> {
    /**
     * A missing size counts as 0, so it sorts before a 1-byte file.
     */
    override fun compare(a: Item, b: Item) = (a.size ?: 0L).compareTo(b.size ?: 0L)
}
