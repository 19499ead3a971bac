package com.alvivex.fusion

/**
 * Podatkovna klasa koja definira format jednog evidentiranog dijagnostičkog koraka tracking sustava.
 */
data class DiagnosticEvent(
    val timestamp: String,
    val tag: String,
    val message: String
)
