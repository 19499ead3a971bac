/*
 * Each vehicle carries a display name and one colour, given both as hex text and as an opaque ARGB
 * long.
 */
package com.alvivex.model

enum class VehicleType(val displayName: String, val colorHex: String, val primaryColorLong: Long) {
    SUBARU("Subaru", "#3B82F6", 0xFF3B82F6), // Blue
    TALISMAN("Renault Talisman", "#10B981", 0xFF10B981) // Green
}
