package app.dalriro.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

/** Builds a glyph on a 24-unit grid from SVG path data as an ImageVector. */
private fun icon(name: String, path: String): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).addPath(
        pathData = PathParser().parsePathString(path).toNodes(),
        fill = SolidColor(Color.Black),
    ).build()

/** Placeholder glyphs, one solid shape each. */
val FolderGlyph = icon("Folder", "M2,5h20v15h-20z")
val StarGlyph = icon("Star", "M12,2l10,10l-10,10l-10,-10z")
