/*
 * Picks a short type label and a colour for a file from its name's extension and its MIME type,
 * and builds the detail text shown under a name. For a folder that text is its file count; for a
 * file it is its size and modification date, with any missing part dropped.
 */
package app.dalriro.ui

import androidx.compose.ui.graphics.Color

import app.dalriro.data.Item

/** A file's short type label and the colour it is shown in. */
class FileKind(val label: String, val color: Color)

private val Red = Color(0xFFD64545)
private val Green = Color(0xFF2E9E5B)
private val Blue = Color(0xFF3B7DDD)
private val Purple = Color(0xFF8A5CD6)
private val Orange = Color(0xFFE8890C)
private val Gray = Color(0xFF7A7F87)

/**
 * The label is the extension in upper case if it has one to four characters, otherwise "FILE"
 * (e.g. "report.backup" gives "FILE"). Branch order matters: extension checks for PDF, spreadsheet
 * and document types win over the MIME checks, and a null MIME never matches.
 */
fun fileKind(item: Item): FileKind {
    val ext = item.name.substringAfterLast('.', "").lowercase()
    val label = if (ext.isNotEmpty() && ext.length <= 4) ext.uppercase() else "FILE"
    val mime = item.mime.orEmpty()
    return when {
        ext == "pdf" -> FileKind(label, Red)
        ext in setOf("xls", "xlsx", "ods", "csv", "tsv") -> FileKind(label, Green)
        ext in setOf("doc", "docx", "odt", "rtf", "txt", "md", "ppt", "pptx", "odp", "key", "pages") ->
            FileKind(label, Blue)
        mime.startsWith("image/") -> FileKind(label, Purple)
        mime.startsWith("video/") || mime.startsWith("audio/") -> FileKind(label, Orange)
        ext in setOf("zip", "gz", "tar", "7z", "rar", "bz2", "xz") -> FileKind(label, Gray)
        else -> FileKind(label, Gray)
    }
}

/**
 * Uses decimal steps of 1000 and stops at TB. For example, 1,500,000 bytes gives 1500 KB, then one
 * step gives 1.5 MB, printed as "1.5 MB". KB values and values of 100 or more show no decimals, so
 * 1234 bytes gives "1 KB".
 */
fun formatSize(bytes: Long?): String {
    if (bytes == null) return ""
    if (bytes < 1000) return "$bytes B"
    val units = listOf("KB", "MB", "GB", "TB")
    var value = bytes.toDouble() / 1000.0
    var unit = 0
    while (value >= 1000.0 && unit < units.lastIndex) { value /= 1000.0; unit++ }
    val fmt = if (value >= 100) "%.0f %s" else if (unit == 0) "%.0f %s" else "%.1f %s"
    return String.format(java.util.Locale.getDefault(), fmt, value, units[unit])
}

/**
 * Takes seconds, so it multiplies by 1000 for the millisecond Date, then formats a medium-style
 * date in the default locale.
 */
fun formatDate(epochSeconds: Long?): String {
    if (epochSeconds == null) return ""
    val df = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM)
    return df.format(java.util.Date(epochSeconds * 1000))
}

/** The detail line under a name. */
fun subtitle(item: Item): String = if (item.isFolder) {
    item.fileCount?.let { if (it == 1) "1 file" else "$it files" } ?: ""
} else {
    listOf(formatSize(item.size), formatDate(item.mtime)).filter { it.isNotEmpty() }.joinToString(" · ")
}
