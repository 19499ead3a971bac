/*
 * Holds one vehicle's parked position, an optional address, a capture time that defaults to now,
 * and a confirmation flag.
 */
package com.alvivex.model

data class ParkingRecord(
    val vehicleType: VehicleType,
    val latitude: Double,
    val longitude: Double,
    val address: String? = null,
    val timestamp: Long = System.currentTimeMillis(),
    val isConfirmed: Boolean = true
)
