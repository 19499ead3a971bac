/*
 * Tracks each vehicle from Bluetooth connection through driving to parking, as one process-wide
 * object. A drive start marks the vehicle as actively driving and deletes its stored parking
 * record. A save for either vehicle clears that mark and writes a new record. The two save paths
 * share the rolling location buffer, which fills in missing coordinates. Every entry point wraps
 * its work in runCatching, so a failure in preferences, the database or logging is caught and
 * dropped without reaching the caller.
 */
package com.alvivex.fusion

import android.content.Context
import com.alvivex.data.AppDatabase
import com.alvivex.data.ParkingRepository
import com.alvivex.data.PreferenceManager
import com.alvivex.model.ParkingRecord
import com.alvivex.model.VehicleType
import com.alvivex.notification.ParkingNotificationManager
import com.alvivex.service.AutoConfirmWorker
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

object ParkingStateMachine {
    /**
     * The save methods read from this buffer only when a given latitude or longitude is exactly
     * 0.0.
     */
    val rollingBuffer = RollingLocationBuffer()

    private val _activeDrivingVehicle = MutableStateFlow<VehicleType?>(null)
    /**
     * Holds the vehicle from its drive start until either save method runs. It is null at all
     * other times.
     */
    val activeDrivingVehicle = _activeDrivingVehicle

    suspend fun onVehicleConnected(context: Context, vehicle: VehicleType) {
        runCatching {
            val prefManager = PreferenceManager(context)
            // Any vehicle other than SUBARU falls through to the Talisman display name.
            val vehicleName = if (vehicle == VehicleType.SUBARU) {
                prefManager.subaruDisplayName.first()
            } else {
                prefManager.talismanDisplayName.first()
            }
            EventLogger.log(context, "Vozilo povezano", "Bluetooth spojen sa: $vehicleName (vozilo u pripravnosti)", false)
        }
    }

    suspend fun onVehicleDriveStarted(context: Context, vehicle: VehicleType) {
        runCatching {
            // The flag is set before any step that can fail, so it holds even if the record delete
            // or the log throws.
            _activeDrivingVehicle.value = vehicle
            val prefManager = PreferenceManager(context)
            val vehicleName = if (vehicle == VehicleType.SUBARU) {
                prefManager.subaruDisplayName.first()
            } else {
                prefManager.talismanDisplayName.first()
            }

            val db = AppDatabase.getDatabase(context)
            val repository = ParkingRepository(db.parkingDao())
            // Clear the stored parking record for this vehicle
            repository.deleteRecord(vehicle)

            EventLogger.log(context, "Vožnja u toku", "Detektovana vožnja: $vehicleName (kretanje započeto)", false)
        }
    }

    suspend fun saveSubaruParkingSync(context: Context, latitude: Double, longitude: Double) {
        runCatching {
            // The flag is cleared before the early return below, so the vehicle stops being marked
            // as driving even when nothing is saved.
            _activeDrivingVehicle.value = null
            val prefManager = PreferenceManager(context)
            val customSubaruName = prefManager.subaruDisplayName.first()

            val db = AppDatabase.getDatabase(context)
            val repository = ParkingRepository(db.parkingDao())
            val timestamp = System.currentTimeMillis()

            // Fall back to the buffered stop location for zero coordinates
            val bestPos = rollingBuffer.getBestStopLocation()
            // Each axis falls back on its own. For example, (0.0, 19.8) with a buffered stop at
            // (44.8, 20.4) gives (44.8, 19.8). With an empty buffer, the 0.0 stays.
            val finalLat = if (latitude == 0.0) bestPos?.latitude ?: 0.0 else latitude
            val finalLng = if (longitude == 0.0) bestPos?.longitude ?: 0.0 else longitude

            // When both coordinates are still zero, nothing is stored, logged, notified or
            // scheduled.
            if (finalLat == 0.0 && finalLng == 0.0) return@runCatching

            // Subaru records are stored unconfirmed until the notification or the auto-confirm
            // work confirms them, while Talisman records are stored confirmed.
            val parkingRecord = ParkingRecord(
                vehicleType = VehicleType.SUBARU,
                latitude = finalLat,
                longitude = finalLng,
                timestamp = timestamp,
                isConfirmed = false
            )
            repository.saveRecord(parkingRecord)

            EventLogger.log(context, "Parkiranje sačuvano", "$customSubaruName na koordinatama: ${finalLat}, ${finalLng}", false)

            // Show the Subaru parking notification
            val addressText = "$finalLat, $finalLng"
            // The notification text is the raw coordinate pair, not a resolved address.
            ParkingNotificationManager.showSubaruParkingNotification(context, addressText)

            // Schedule the auto-confirm worker
            AutoConfirmWorker.enqueueAutoConfirm(context)
        }
    }

    suspend fun saveTalismanParkingSync(context: Context, latitude: Double, longitude: Double) {
        runCatching {
            _activeDrivingVehicle.value = null
            val prefManager = PreferenceManager(context)
            val customTalismanName = prefManager.talismanDisplayName.first()

            val db = AppDatabase.getDatabase(context)
            val repository = ParkingRepository(db.parkingDao())
            val timestamp = System.currentTimeMillis()

            // Fall back to the buffered stop location for zero coordinates
            val bestPos = rollingBuffer.getBestStopLocation()
            val finalLat = if (latitude == 0.0) bestPos?.latitude ?: 0.0 else latitude
            val finalLng = if (longitude == 0.0) bestPos?.longitude ?: 0.0 else longitude

            // This path has the same zero-coordinate rule as the Subaru path, but it shows no
            // notification and schedules no auto-confirm work afterwards.
            if (finalLat == 0.0 && finalLng == 0.0) return@runCatching

            val parkingRecord = ParkingRecord(
                vehicleType = VehicleType.TALISMAN,
                latitude = finalLat,
                longitude = finalLng,
                timestamp = timestamp,
                isConfirmed = true
            )
            repository.saveRecord(parkingRecord)
            EventLogger.log(context, "Parkiranje sačuvano", "$customTalismanName na koordinatama: ${finalLat}, ${finalLng}", false)
        }
    }
}
