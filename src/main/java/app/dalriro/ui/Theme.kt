package app.dalriro.ui

import android.app.Activity
import android.graphics.Typeface
import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat

internal val Mono = FontFamily.Monospace

/**
 * Created on first use. If the device has no family by that name, Typeface.create falls back to a
 * default typeface.
 */
internal val Rounded: FontFamily by lazy {
    FontFamily(Typeface.create("sans-serif-rounded", Typeface.NORMAL))
}

/** The active look; defaults to the first entry of [Looks.all]. */
val LocalLook: ProvidableCompositionLocal<Look> = compositionLocalOf { Looks.all.first() }

// ---- derivation -------------------------------------------------------------

internal fun hex(v: Long): Color = Color(0xFF000000 or v)

/** Linear mix from [surface] (t=0) to [accent] (t=1). */
private fun blend(accent: Color, surface: Color, t: Float): Color = Color(
    red   = surface.red   + (accent.red   - surface.red)   * t,
    green = surface.green + (accent.green - surface.green) * t,
    blue  = surface.blue  + (accent.blue  - surface.blue)  * t,
)

/** Map a [Palette] onto Material 3 roles. */
private fun scheme(p: Palette, dark: Boolean): ColorScheme {
    // Starting from the stock scheme keeps every role not overridden below (for example
    // errorContainer and scrim) at Material's default for the same light/dark mode.
    val base = if (dark) darkColorScheme() else lightColorScheme()
    // Tints a quarter of the way from surface toward accent. With surface red 0.0 and accent red
    // 1.0 the container red is 0.25. Alpha is not blended, so the container is always opaque.
    val container = blend(p.accent, p.surface, 0.25f)
    return base.copy(
        primary = p.accent,
        onPrimary = p.accentText,
        primaryContainer = container,
        onPrimaryContainer = p.text,
        inversePrimary = p.accent,
        secondary = p.accent,
        onSecondary = p.accentText,
        secondaryContainer = container,
        onSecondaryContainer = p.text,
        tertiary = p.muted,
        onTertiary = p.surface,
        tertiaryContainer = p.toolbar,
        onTertiaryContainer = p.text,
        background = p.surface,
        onBackground = p.text,
        surface = p.surface,
        onSurface = p.text,
        surfaceVariant = p.side,
        onSurfaceVariant = p.muted,
        surfaceTint = p.accent,
        inverseSurface = p.text,
        inverseOnSurface = p.surface,
        error = p.danger,
        onError = p.surface,
        outline = p.line,
        outlineVariant = p.line,
        surfaceContainerLowest = p.surface,
        surfaceContainerLow = p.side,
        surfaceContainer = p.toolbar,
        surfaceContainerHigh = p.toolbar,
        surfaceContainerHighest = p.side,
    )
}

/** Re-base every text style in [t] onto [font] so whatever screen is dropped
 *  inside renders in that typeface. Only runs when the look sets a font. */
private fun withFont(t: Typography, font: FontFamily): Typography = Typography(
    displayLarge = t.displayLarge.copy(fontFamily = font),
    displayMedium = t.displayMedium.copy(fontFamily = font),
    displaySmall = t.displaySmall.copy(fontFamily = font),
    headlineLarge = t.headlineLarge.copy(fontFamily = font),
    headlineMedium = t.headlineMedium.copy(fontFamily = font),
    headlineSmall = t.headlineSmall.copy(fontFamily = font),
    titleLarge = t.titleLarge.copy(fontFamily = font),
    titleMedium = t.titleMedium.copy(fontFamily = font),
    titleSmall = t.titleSmall.copy(fontFamily = font),
    bodyLarge = t.bodyLarge.copy(fontFamily = font),
    bodyMedium = t.bodyMedium.copy(fontFamily = font),
    bodySmall = t.bodySmall.copy(fontFamily = font),
    labelLarge = t.labelLarge.copy(fontFamily = font),
    labelMedium = t.labelMedium.copy(fontFamily = font),
    labelSmall = t.labelSmall.copy(fontFamily = font),
)

// ---- entry point ------------------------------------------------------------

/**
 * Wrap the app in the [look]. Provides [LocalLook] for the few explicit
 * consumers, builds the Material scheme from it, recolors the system bars to
 * match, and — when the look carries a font/shape — re-bases the whole
 * Material typography/shapes onto it so every screen picks it up for free.
 *
 * Look without a palette: Material You dynamic color from the wallpaper on
 * API 31+, a fixed orange primary below that.
 */
@Composable
fun DalriroTheme(look: Look, content: @Composable () -> Unit) {
    val systemDark = isSystemInDarkTheme()
    // A look with dark = null follows the system setting.
    val dark = look.dark ?: systemDark
    val ctx = LocalContext.current

    // A palette always wins. Dynamic color is used only on API 31+, where the dynamic scheme
    // functions exist.
    val colors = when {
        look.palette != null -> scheme(look.palette, dark)
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
            if (dark) dynamicDarkColorScheme(ctx) else dynamicLightColorScheme(ctx)
        else -> if (dark) darkColorScheme(primary = Color(0xFFE8590C)) else lightColorScheme(primary = Color(0xFFE8590C))
    }

    // Light status/nav bar icons on dark surfaces and vice-versa.
    val view = LocalView.current
    // Runs after every successful composition, so a look change recolors the bars on the next
    // frame.
    SideEffect {
        // When the view's context is not an Activity itself, such as a wrapper, the bars are left
        // as they are.
        val window = (view.context as? Activity)?.window ?: return@SideEffect
        val insets = WindowCompat.getInsetsController(window, view)
        // A "light" appearance means dark icons, so it is set only on light surfaces.
        insets.isAppearanceLightStatusBars = !dark
        insets.isAppearanceLightNavigationBars = !dark
    }

    // Typography: a look without a font keeps the stock instance; a look that
    // names a font re-bases it. Shapes: a look that goes "square" flattens every corner.
    val typography = look.font?.let { withFont(MaterialTheme.typography, it) } ?: MaterialTheme.typography
    val shapes = if (look.square) {
        val flat = RoundedCornerShape(0.dp)
        Shapes(
            extraSmall = flat, small = flat, medium = flat, large = flat, extraLarge = flat,
        )
    } else {
        // Reads the enclosing theme's shapes, which are the stock shapes when no theme wraps this
        // one.
        MaterialTheme.shapes
    }

    // LocalLook is provided outside MaterialTheme, so content sees both the look and the derived
    // scheme.
    CompositionLocalProvider(LocalLook provides look) {
        MaterialTheme(
            colorScheme = colors,
            shapes = shapes,
            typography = typography,
            content = content,
        )
    }
}

// ---- backdrop ---------------------------------------------------------------

/**
 * Draw a [Backdrop] texture behind the content (Miami's sunset horizon,
 * Phosphor's scanlines, Bubblegum's pastel bloom). [Backdrop.None] is a no-op.
 */
fun Modifier.backdrop(kind: Backdrop): Modifier = when (kind) {
    Backdrop.None -> this
    Backdrop.Bubblegum -> drawBehind {
        // Two soft bubbles of pastel light — one top-left, one bottom-right.
        val r = size.maxDimension * 0.9f
        // The radius is 0.9 of the longer side. For a 1080x1920 frame r = 1728, so each bubble
        // reaches past the centre and the two overlap.
        drawRect(
            Brush.radialGradient(
                colors = listOf(Color(0x55FF8AC4), Color.Transparent),
                center = Offset(0f, 0f),
                radius = r,
            ),
        )
        drawRect(
            Brush.radialGradient(
                colors = listOf(Color(0x40FFB0DC), Color.Transparent),
                center = Offset(size.width, size.height),
                radius = r,
            ),
        )
    }
    Backdrop.Phosphor -> drawBehind {
        // A faint green phosphor bloom + thin scanlines across the full frame.
        drawRect(
            Brush.radialGradient(
                colors = listOf(Color(0x2233FF66), Color.Transparent),
                center = Offset(size.width / 2f, size.height / 3f),
                radius = size.maxDimension * 0.8f,
            ),
        )
        // The spacing scales with density but strokeWidth is raw pixels. At density 2.0 the lines
        // sit 6px apart and stay 1.2px thick, so they look finer on denser screens.
        val step = 3.dp.toPx()
        var y = 0f
        // A zero-height frame draws no lines. The step is always positive, so the loop ends.
        while (y < size.height) {
            drawLine(
                color = Color(0x33000000),
                start = Offset(0f, y),
                end = Offset(size.width, y),
                strokeWidth = 1.2f,
            )
            y += step
        }
    }
    // With no start or end given, the gradient spans the full height: transparent at the top,
    // violet midway, pink at the bottom.
    Backdrop.Miami -> drawBehind {
        // A sunset horizon — violet above fading to hot pink low down — with a
        // cyan glow off the top-right.
        drawRect(
            Brush.verticalGradient(
                colors = listOf(
                    Color(0x00000000),
                    Color(0x55802AA0),
                    Color(0x77FF4FA3),
                ),
            ),
        )
        // Drawn after the horizon so the glow layers on top of it.
        drawRect(
            Brush.radialGradient(
                colors = listOf(Color(0x3300E5FF), Color.Transparent),
                center = Offset(size.width, 0f),
                radius = size.maxDimension * 0.7f,
            ),
        )
    }
}
