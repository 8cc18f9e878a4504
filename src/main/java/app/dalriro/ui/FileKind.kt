package app.dalriro.ui

import androidx.compose.ui.graphics.Color

/** A file's short type label and the colour it is shown in. */
class FileKind(val label: String, val color: Color)
