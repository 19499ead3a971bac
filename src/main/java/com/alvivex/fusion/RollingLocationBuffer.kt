package com.alvivex.fusion

import android.location.Location
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Rolling buffer that keeps the last [capacity] location fixes.
 */
class RollingLocationBuffer(private val capacity: Int = 30) {

    private val buffer = ConcurrentLinkedQueue<BufferedLocation>()

    /** Add new GPS fix. Discards oldest if over capacity. */
    fun add(location: Location) {
        // A fix at exactly 0,0 is dropped.
        if (location.latitude == 0.0 && location.longitude == 0.0) return
        buffer.add(
            BufferedLocation(
                latitude = location.latitude,
                longitude = location.longitude,
                speedKmH = location.speed * 3.6f,
                timestamp = if (location.time > 0) location.time else System.currentTimeMillis()
            )
        )
        // Trim to capacity
        while (buffer.size > capacity) {
            buffer.poll()
        }
    }

    /**
     * Check whether vehicle was driving (speed >= [minDrivingSpeedKmH])
     * at any point within the last [withinDurationMs] milliseconds.
     */
    fun wasDrivingRecently(
        withinDurationMs: Long = 600_000L,
        minDrivingSpeedKmH: Float = 12f
    ): Boolean {
        // Compares fix time against the wall clock, so fixes stamped in the future count as fresh.
        val cutoff = System.currentTimeMillis() - withinDurationMs
        return buffer.any { it.timestamp >= cutoff && it.speedKmH >= minDrivingSpeedKmH }
    }

    /**
     * Return the slowest sample no older than [maxAgeMs], preferring the
     * newest one on ties, or null if no sample is fresh enough.
     */
    fun getFreshStopLocation(maxAgeMs: Long = 90_000L): BufferedLocation? {
        val cutoff = System.currentTimeMillis() - maxAgeMs
        val candidates = buffer.filter { it.timestamp >= cutoff }
        if (candidates.isEmpty()) return null
        // Reversing first makes minByOrNull, which keeps the first minimum, return the newest of
        // equally slow samples.
        return candidates.reversed().minByOrNull { it.speedKmH } ?: candidates.last()
    }

    /**
     * Same selection with a two-minute freshness window.
     */
    fun getBestStopLocation(): BufferedLocation? {
        return getFreshStopLocation(maxAgeMs = 120_000L)
    }

    fun clear() = buffer.clear()
}
