package app.dalriro

/** One step in the current folder's breadcrumb trail. */
data class Crumb(val id: Int?, val name: String)
