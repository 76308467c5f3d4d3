package net.zenmelor.core.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance

/** The app's Material 3 theme, its colour scheme built on the gym's [accentColor]. */
@Composable
fun RiftTheme(accentColor: Color, content: @Composable () -> Unit) {
    val container = lerp(accentColor, Color.White, 0.8f)
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = accentColor,
            onPrimary = readableOn(accentColor),
            primaryContainer = container,
            onPrimaryContainer = readableOn(container),
        ),
        content = content,
    )
}

/** "#RRGGBB" or "#AARRGGBB" as a colour; [fallback] when null or unreadable. */
fun parseHexColor(hex: String?, fallback: Color): Color {
    val digits = hex?.trim()?.removePrefix("#") ?: return fallback
    if (digits.length != 6 && digits.length != 8) return fallback
    val value = digits.toLongOrNull(16) ?: return fallback
    return Color(if (digits.length == 6) value or 0xFF000000 else value)
}

/** Black or white, whichever contrasts more with [background]. */
fun readableOn(background: Color): Color {
    val l = background.luminance()
    return if ((l + 0.05f) / 0.05f >= 1.05f / (l + 0.05f)) Color.Black else Color.White
}
