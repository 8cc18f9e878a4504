package app.dalriro

import app.dalriro.data.Item

/** Case-insensitive name order for a folder's loaded children. */
class ChildNameOrder : Comparator<Item> {
    override fun compare(a: Item, b: Item): Int {
        // Names differing only in case, like "Doc" and "doc", compare equal.
        return a.name.lowercase().compareTo(b.name.lowercase())
    }
}
