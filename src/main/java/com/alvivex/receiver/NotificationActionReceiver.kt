/*
 * Handles the two action buttons of the parking notification. onReceive dispatches on the intent
 * action, runs the database work in a coroutine on the IO dispatcher, keeping the broadcast alive
 * with goAsync until that work ends, and cancels the notification right away, without waiting for
 * it. Confirm marks the stored SUBARU record confirmed. Switch copies its coordinates, address and
 * timestamp into a confirmed TALISMAN record, then deletes the original.
 */
package com.alvivex.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.alvivex.data.AppDatabase
import com.alvivex.data.ParkingRepository
import com.alvivex.model.ParkingRecord
import com.alvivex.model.VehicleType
import com.alvivex.notification.ParkingNotificationManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class NotificationActionReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION_CONFIRM_SUBARU = "com.alvivex.ACTION_CONFIRM_SUBARU"
        const val ACTION_SWITCH_TO_TALISMAN = "com.alvivex.ACTION_SWITCH_TO_TALISMAN"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // An intent without an action returns before any database or notification work.
        val action = intent.action ?: return
        val scope = CoroutineScope(Dispatchers.IO)
        val repository = ParkingRepository(AppDatabase.getDatabase(context).parkingDao())

        if (action == ACTION_CONFIRM_SUBARU) {
            val pendingResult = goAsync()
            scope.launch {
                repository.confirmRecord(VehicleType.SUBARU)
            }.invokeOnCompletion { pendingResult.finish() }
            // Cancel notification
            ParkingNotificationManager.cancelSubaruNotification(context)
        } else if (action == ACTION_SWITCH_TO_TALISMAN) {
            val pendingResult = goAsync()
            scope.launch {
                // Move the Subaru parking record over to the Talisman
                val subaruRecord = repository.getRecordForVehicleSync(VehicleType.SUBARU)
                // When no record exists nothing is written, but the notification is still
                // cancelled below.
                if (subaruRecord != null) {
                    val updatedTalismanRecord = ParkingRecord(
                        vehicleType = VehicleType.TALISMAN,
                        latitude = subaruRecord.latitude,
                        longitude = subaruRecord.longitude,
                        address = subaruRecord.address,
                        timestamp = subaruRecord.timestamp,
                        isConfirmed = true
                    )
                    // Saving before deleting means a failure in saveRecord skips the delete, so
                    // the location stays stored under the original vehicle.
                    repository.saveRecord(updatedTalismanRecord)
                    repository.deleteRecord(VehicleType.SUBARU)
                }
            }.invokeOnCompletion { pendingResult.finish() }
            // Cancel notification
            ParkingNotificationManager.cancelSubaruNotification(context)
        }
    }
}
