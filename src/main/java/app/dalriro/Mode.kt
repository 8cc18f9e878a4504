package app.dalriro

/** What the content area is showing. */
enum class Mode { Folder, Favourites, Trash, Search, Storage }
