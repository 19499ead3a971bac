/*
 * Prompts paired Bluetooth devices by asking each bonded device for a fresh SDP service discovery,
 * after logging how many devices are being contacted. The outer runCatching swallows any
 * exception, so the caller never sees a failure. If Bluetooth is off or nothing is paired, it does
 * nothing.
 */
package com.alvivex.fusion

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context

object BluetoothWakeUpHelper {
    /**
     * Probudi Bluetooth sloj i probudi radio uređaja.
     */
    fun wakeUpBluetooth(context: Context) {
        runCatching {
            val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            // Uses the default adapter when the system service is missing or is not a
            // BluetoothManager.
            val adapter = bluetoothManager?.adapter ?: BluetoothAdapter.getDefaultAdapter()
            
            if (adapter != null && adapter.isEnabled) {
                val devices = adapter.getBondedDevices()
                if (devices != null && devices.isNotEmpty()) {
                    EventLogger.log(context, "BT Buđenje", "Slanje signala za osvježavanje ${devices.size} uparenih uređaja...")
                    for (device in devices) {
                        // fetchUuidsWithSdp() forsira pribavljanje servisa preko Bluetooth-a.
                        runCatching {
                            // This per-device runCatching stops one failing device from ending the
                            // loop over the remaining devices.
                            device.fetchUuidsWithSdp()
                        }
                    }
                }
            }
        }
    }
}
