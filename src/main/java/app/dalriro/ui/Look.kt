package app.dalriro.ui

import androidx.compose.ui.text.font.FontFamily

/** One selectable look: colours, font and chrome options. */
class Look(
    val id: String,
    val title: String,
    val dark: Boolean?,
    val palette: Palette?,
    /** Null keeps the default font. */
    val font: FontFamily? = null,
    /** Square corners instead of rounded ones. */
    val square: Boolean = false,
    val mono: Boolean = false,
    val backdrop: Backdrop = Backdrop.None,
)
