package app.dalriro.ui

/**
 * where and path are kept as separate strings; id is numeric.
 */
private class Use(val id: Int, val name: String, val where: String, val bytes: Long, val folder: Boolean, val path: String)
