/*
 * Wraps composable content in Material 3 theming with a fixed dark color scheme drawn from the
 * brand palette and the shared Typography.
 */
package com.alvivex.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme

private val DarkColorScheme = darkColorScheme(
    primary = SubaruBlue,
    secondary = TalismanEmerald,
    background = DarkBackground,
    onBackground = TextPrimary,
    surface = SurfaceDark,
    onSurface = TextPrimary
)

@Composable
fun AlviVexTheme(
    content: @Composable () -> Unit
) {
    // No system theme check is made here, so colors always stay dark.
    MaterialTheme(
        colorScheme = DarkColorScheme,
        typography = Typography,
        content = content
    )
}
