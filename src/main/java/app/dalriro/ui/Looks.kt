/*
 * Holds the fixed, ordered list of selectable looks and finds one by its stored id. The first
 * entry, "system", has no palette and a null dark flag, so it follows the system. Every other
 * entry sets its own palette and a fixed dark or light mode. Amber, Nokia and green phosphor also
 * turn on square corners and mono. Bubblegum, green phosphor and Miami Vice each name a backdrop.
 */
package app.dalriro.ui

import androidx.compose.ui.graphics.Color

/**
 * The order of the list is the order the looks are offered in. Position 0 also matters, because
 * byId falls back to it. The ids must stay distinct, since a lookup returns the earliest match.
 */
internal object Looks {
    /** `null` dark follows the system. */
    val all = listOf(
        Look("system", "Android (follows the system)", dark = null, palette = null),

        Look(
            "dalriro-light", "Dalriro light", dark = false,
            palette = Palette(
                surface = hex(0xFAF8F5), toolbar = hex(0xF2EFEA), side = hex(0xE4E0D9),
                line = hex(0xCFCAC1), text = hex(0x211F1C), muted = hex(0x5F5A51), accent = hex(0xB0502A),
                accentText = hex(0xFFFAF0), danger = hex(0xB3261E),
            ),
            font = Mono,
        ),

        Look(
            "dalriro-dark", "Dalriro dark", dark = true,
            palette = Palette(
                surface = hex(0x211F1C), toolbar = hex(0x2A2724), side = hex(0x161412), line = hex(0x4A4540),
                text = hex(0xF6ECD8), muted = hex(0xC2AB88), accent = hex(0xE48A5E),
                accentText = hex(0x2B1A10), danger = hex(0xF0907F),
            ),
            font = Mono,
        ),

        Look(
            "bubblegum", "Bubblegum 98", dark = false,
            palette = Palette(
                surface = hex(0xFFF5FA), toolbar = hex(0xFFE9F4), side = hex(0xF6D3E6),
                line = hex(0xE3B8D6), text = hex(0x321C3B), muted = hex(0x6E4A72), accent = hex(0xD6338A),
                accentText = Color.White, danger = hex(0xB3261E),
            ),
            font = Rounded,
            backdrop = Backdrop.Bubblegum,
        ),

        Look(
            "amber", "Amber terminal", dark = true,
            palette = Palette(
                surface = hex(0x120B02), toolbar = hex(0x1C1204), side = hex(0x080500), line = hex(0x4A3408),
                text = hex(0xFFC861), muted = hex(0xC28A26), accent = hex(0xFFB000),
                accentText = hex(0x120B02), danger = hex(0xFFB000),
            ),
            font = Mono, square = true, mono = true,
        ),

        Look(
            "nokia", "Nokia 3310", dark = false,
            palette = Palette(
                surface = hex(0xC8D6A4), toolbar = hex(0xBCCB98), side = hex(0xAEBD8B), line = hex(0x92A272),
                text = hex(0x28351F), muted = hex(0x3A4A2C), accent = hex(0x28351F),
                accentText = hex(0xC8D6A4), danger = hex(0x28351F),
            ),
            font = Mono, square = true, mono = true,
        ),

        Look(
            "green-phosphor", "Green phosphor", dark = true,
            palette = Palette(
                surface = hex(0x010A03), toolbar = hex(0x04140A), side = hex(0x000600), line = hex(0x0F5A22),
                text = hex(0x4DFF73), muted = hex(0x27B34A), accent = hex(0x33FF66),
                accentText = hex(0x021006), danger = hex(0x33FF66),
            ),
            font = Mono, square = true, mono = true, backdrop = Backdrop.Phosphor,
        ),

        Look(
            "miami-vice", "Miami Vice", dark = true,
            palette = Palette(
                surface = hex(0x1A1038), toolbar = hex(0x2A1658), side = hex(0x120A2B), line = hex(0x4B2A8F),
                text = hex(0xFFE6F7), muted = hex(0xB9A4E6), accent = hex(0xFF4FA3),
                accentText = hex(0x2A0A22), danger = hex(0xFF8A8A),
            ),
            backdrop = Backdrop.Miami,
        ),
    )

    /**
     * Never fails: an id that is null, unknown or no longer listed gives the first look, "system".
     * For example, byId("amber") returns the amber terminal look, and byId(null) returns the
     * system look.
     */
    fun byId(id: String?): Look = all.firstOrNull { it.id == id } ?: all.first()
}
