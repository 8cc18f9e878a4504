package app.dalriro.ui

import androidx.compose.ui.graphics.Color

/** One look's colours. */
class Palette(
    val surface: Color,
    val toolbar: Color,
    val side: Color,
    val line: Color,
    val text: Color,
    val muted: Color,
    val accent: Color,
    val accentText: Color,
    val danger: Color,
)
