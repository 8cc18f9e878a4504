package app.dalriro

import app.dalriro.data.Item

/** Folders sort above files; items within each group compare equal. */
val foldersFirst = Comparator<Item> { a, b -> (!a.isFolder).compareTo(!b.isFolder) }
