package com.alvivex.ui.theme

import androidx.compose.ui.graphics.Color

// Brand Palette - Dark Mode
val DarkBackground = Color(0xFF0F1115)
/**
 * Surfaces sit one step lighter than the background so cards stand out; the border is lighter
 * still.
 */
val SurfaceDark = Color(0xFF1A1D24)
val SurfaceBorder = Color(0xFF2D313E)

// Primary Colors
val SubaruBlue = Color(0xFF3B82F6)

// Secondary Colors
val TalismanEmerald = Color(0xFF10B981)

// Text Colors
val TextPrimary = Color(0xFFF3F4F6)
val TextSecondary = Color(0xFF9CA3AF)
