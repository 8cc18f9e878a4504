package app.dalriro.ui

/**
 * count is nullable, while bytes is always present.
 */
private class Slice(val id: String, val label: String, val bytes: Long, val count: Int?)
