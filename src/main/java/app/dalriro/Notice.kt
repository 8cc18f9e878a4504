package app.dalriro

/**
 * A single notice. `undo`, when set, turns it into an undo offer.
 */
class Notice(val text: String, val undo: (() -> Unit)? = null)
