package co.bradetra.client.ui

import androidx.compose.ui.graphics.Color

// The defaults match ClientUiPreferences: a near-black background and amber frame and icons.
internal val SafeBlack = Color(0xFF050607)
internal val SafeSurface = Color(0xFF121519)
internal val SafeSurfaceHigh = Color(0xFF1E2228)
internal val SafeGreen = Color(0xFFFFC400)
internal val SafeRed = Color(0xFFE53935)
internal val SafeMuted = Color(0xFF9AA0A6)
