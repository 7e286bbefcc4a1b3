package co.bradetra.client.ui

import androidx.compose.material3.Typography
import androidx.compose.ui.text.font.FontFamily

/** The fonts the Settings tab offers, "default" first; platform families, no font files. */
internal val FONT_KEYS = listOf("default", "sans", "serif", "monospace", "cursive")

internal fun fontFamilyFor(fontKey: String): FontFamily = when (fontKey) {
    "sans" -> FontFamily.SansSerif
    "serif" -> FontFamily.Serif
    "monospace" -> FontFamily.Monospace
    "cursive" -> FontFamily.Cursive
    else -> FontFamily.Default
}

internal fun typographyFor(fontKey: String): Typography {
    val font = fontFamilyFor(fontKey)
    return with(Typography()) {
        Typography(
            displayLarge = displayLarge.copy(fontFamily = font),
            displayMedium = displayMedium.copy(fontFamily = font),
            displaySmall = displaySmall.copy(fontFamily = font),
            headlineLarge = headlineLarge.copy(fontFamily = font),
            headlineMedium = headlineMedium.copy(fontFamily = font),
            headlineSmall = headlineSmall.copy(fontFamily = font),
            titleLarge = titleLarge.copy(fontFamily = font),
            titleMedium = titleMedium.copy(fontFamily = font),
            titleSmall = titleSmall.copy(fontFamily = font),
            bodyLarge = bodyLarge.copy(fontFamily = font),
            bodyMedium = bodyMedium.copy(fontFamily = font),
            bodySmall = bodySmall.copy(fontFamily = font),
            labelLarge = labelLarge.copy(fontFamily = font),
            labelMedium = labelMedium.copy(fontFamily = font),
            labelSmall = labelSmall.copy(fontFamily = font)
        )
    }
}
