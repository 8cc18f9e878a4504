/*
 * Shows a dialog that lists every look from Looks.all, each row with a radio button, a title and
 * three colour dots. The selected row is read from app.lookId and changed through app.setLook,
 * from either the row or its radio button. Choosing a look leaves the dialog open; only Close or
 * an outside dismiss calls onDismiss. Swatches takes its colours from the look's palette or, when
 * there is none, from the current Material colour scheme.
 */
package app.dalriro.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.dalriro.DalriroApp

/**
 * Theme picker dialog. Each row previews the look's palette swatches and applies it
 * through [DalriroApp.setLook].
 */
@Composable
fun ThemeDialog(app: DalriroApp, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        title = { Text("Theme") },
        text = {
            LazyColumn {
                // Items are keyed by look id, so ids must be unique, because LazyColumn rejects a
                // repeated key.
                items(Looks.all, key = { it.id }) { look ->
                    val selected = app.lookId == look.id
                    Row(
                        Modifier.fillMaxWidth()
                            .clickable { app.setLook(look.id) }
                            .padding(horizontal = 8.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Does the same as the row click, so tapping either the button or the row
                        // selects the look.
                        RadioButton(selected = selected, onClick = { app.setLook(look.id) })
                        Spacer(Modifier.width(8.dp))
                        // A weight of 1 gives the title the leftover width, which pushes the
                        // swatches to the row's right edge.
                        Text(look.title, Modifier.weight(1f))
                        Swatches(look)
                    }
                }
            }
        },
    )
}

// Surface, accent and text dots; looks without a palette preview the current Material scheme.
@Composable
private fun Swatches(look: Look) {
    val p = look.palette
    val colors =
        if (p != null) listOf(p.surface, p.accent, p.text) else listOf(
            MaterialTheme.colorScheme.surface,
            MaterialTheme.colorScheme.primary,
            MaterialTheme.colorScheme.onSurface,
        )
    Row(verticalAlignment = Alignment.Top) {
        // The gap is 0 before the first dot and 3dp before each later one, so the three dots span
        // 16+3+16+3+16 = 54dp.
        colors.forEachIndexed { i, c ->
            Spacer(Modifier.width(if (i == 0) 0.dp else 3.dp))
            Spacer(
                Modifier.size(16.dp)
                    .background(c, CircleShape)
                    .border(1.dp, Color.Gray.copy(alpha = 0.5f), CircleShape),
            )
        }
    }
}
