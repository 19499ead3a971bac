/*
 * Normalises a MAC address by stripping separators and spaces, then uppercasing.
 */
package com.alvivex.receiver

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import com.alvivex.data.PreferenceManager
import com.alvivex.fusion.EventLogger
import com.alvivex.fusion.FreshLocationHelper
import com.alvivex.fusion.ParkingStateMachine
import com.alvivex.model.VehicleType
import com.alvivex.service.LocationTrackingService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import java.util.Locale

class BluetoothReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // goAsync() drži prijemnik aktivnim dok korutina ne pozove finish().
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Every early return still passes through finally, so finish() always runs.
                val action = intent.action ?: return@launch
                @Suppress("DEPRECATION")
                val device = runCatching {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // API 33+: dvokomponentna varijanta s tipom.
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
                    } else {
                        // Deprecated varijanta s jednim argumentom, namjerno za API ispod 33.
                        intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                    }
                }.getOrNull()

                val deviceName  = runCatching { device?.name    }.getOrNull() ?: ""
                val deviceMac   = runCatching { device?.address }.getOrNull() ?: ""
                
                // Reading the name or address may throw, and failures become empty strings; with
                // neither available the device cannot be matched, so the event is ignored.
                if (deviceName.isBlank() && deviceMac.isBlank()) return@launch

                val isConnected = action == BluetoothDevice.ACTION_ACL_CONNECTED
                val isDisconnected = action == BluetoothDevice.ACTION_ACL_DISCONNECTED
                
                val preferenceManager = PreferenceManager(context)
                val savedTalismanName = preferenceManager.talismanBtName.first()
                val savedTalismanMac = preferenceManager.talismanBtMac.first()
                val savedSubaruName = preferenceManager.subaruBtName.first()
                val savedSubaruMac = preferenceManager.subaruBtMac.first()
                
                // Separators, spaces and case are stripped before comparison, so "aa:bb-cc" and
                // "AABBCC" both become "AABBCC".
                val cleanDeviceMac = cleanMac(deviceMac)
                val cleanSubaruMac = cleanMac(savedSubaruMac)
                val cleanTalismanMac = cleanMac(savedTalismanMac)

                // Prepoznavanje uređaja
                val isTalismanDevice = (cleanTalismanMac.isNotBlank() && cleanDeviceMac == cleanTalismanMac) ||
                                       (savedTalismanName.isNotBlank() && deviceName.isNotBlank() && deviceName.contains(savedTalismanName, ignoreCase = true))
                
                val isSubaruDevice = (cleanSubaruMac.isNotBlank() && cleanDeviceMac == cleanSubaruMac) ||
                                     (savedSubaruName.isNotBlank() && deviceName.isNotBlank() && deviceName.contains(savedSubaruName, ignoreCase = true)) ||
                                     (cleanSubaruMac.isBlank() && savedSubaruName.isBlank() && cleanTalismanMac.isBlank() && savedTalismanName.isBlank())

                // Actions other than ACL connect and disconnect, and unmatched devices, fall
                // through without effect.
                if (isConnected && (isTalismanDevice || isSubaruDevice)) {
                    EventLogger.log(context, "BT Spajanje", "$deviceName ($deviceMac)", false)

                    // If a device matches both vehicles, the Talisman wins.
                    val vehicle = if (isTalismanDevice) VehicleType.TALISMAN else VehicleType.SUBARU
                    ParkingStateMachine.onVehicleConnected(context, vehicle)
                    LocationTrackingService.startTracking(context, vehicle)
                } else if (isDisconnected && (isTalismanDevice || isSubaruDevice)) {
                    EventLogger.log(context, "Vozilo odvojeno", "Prekid BT veze u autu: $deviceName ($deviceMac)", false)

                    val location = FreshLocationHelper.getFreshCurrentLocation(context)
                    val latitude = location?.latitude ?: 0.0
                    val longitude = location?.longitude ?: 0.0
                    
                    // A missing location becomes 0.0, which is treated as invalid, so a real fix
                    // lying exactly on the equator or prime meridian is also dropped.
                    if (latitude != 0.0 && longitude != 0.0) {
                        if (isTalismanDevice) {
                            ParkingStateMachine.saveTalismanParkingSync(context, latitude, longitude)
                        } else {
                            ParkingStateMachine.saveSubaruParkingSync(context, latitude, longitude)
                        }
                    } else {
                        EventLogger.log(context, "BT Prekid", "Upozorenje: Nisu pronađene važeće GPS koordinate za spremanje", false)
                    }
                    LocationTrackingService.stopTracking(context)
                }
            } catch (e: Exception) {
                // Exceptions are only logged, never rethrown, so the broadcast always completes.
                EventLogger.log(context, "Receiver Err", "Izuzetak u prijemniku: ${e.localizedMessage}", false)
            } finally {
                // finish() se poziva na svakom izlazu, i nakon iznimke.
                pendingResult.finish()
            }
        }
    }
}

private fun cleanMac(mac: String): String {
    return mac.replace(":", "")
        .replace("-", "")
        .replace(" ", "")
        .trim()
        .uppercase(Locale.ROOT)
}
