/*
 * Holds one immutable snapshot of screen state: a parking record per vehicle, the current
 * location, the vehicle being driven, and each vehicle's name fields.
 */
package com.alvivex.ui

import android.location.Location
import com.alvivex.model.ParkingRecord
import com.alvivex.model.VehicleType

/**
 * Every field has a default, so UiState() gives null records, location and active vehicle, and
 * empty strings for all text fields.
 */
data class UiState(
    val subaruRecord: ParkingRecord?      = null,
    val talismanRecord: ParkingRecord?    = null,
    val currentLocation: Location?        = null,
    val activeDrivingVehicle: VehicleType? = null,
    val subaruDisplayName: String         = "",
    val subaruBtName: String              = "",
    val subaruBtMac: String               = "",
    val talismanDisplayName: String       = "",
    val talismanBtName: String            = "",
    val talismanBtMac: String             = ""
)
