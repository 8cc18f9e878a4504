package app.dalriro.ui

/** Drawn behind the chrome of a look that asks for atmosphere. */
enum class Backdrop { None, Bubblegum, Phosphor, Miami }
