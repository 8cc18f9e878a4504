package app.dalriro

import app.dalriro.data.Item

/** A name-ascending, case-insensitive order. */
val nameOrder = Comparator<Item> { a, b ->
    a.name.lowercase().compareTo(b.name.lowercase())
}
