package com.alvivex.fusion

/**
 * Predstavlja jednu stavku u memorijskom spremniku lokacija (Rolling Buffer).
 */
data class BufferedLocation(
    val latitude: Double,
    val longitude: Double,
    val speedKmH: Float,
    val timestamp: Long
)
