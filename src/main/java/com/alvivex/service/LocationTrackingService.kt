/*
 * Keeps a foreground location session running while a car is connected, and turns its fixes into a
 * drive start. startTracking passes the vehicle's enum name as an extra. onStartCommand posts the
 * ongoing notification, restores the vehicle from that extra and subscribes locationCallback to
 * high-accuracy updates, which reach onLocation on the main thread. onLocation appends every fix
 * to the shared ParkingStateMachine.rollingBuffer and, at most once per service instance, hands
 * the drive start to a background coroutine. stopTracking ends the service, and onDestroy
 * unsubscribes and cancels that coroutine scope.
 */
package com.alvivex.service

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.alvivex.R
import com.alvivex.fusion.ParkingStateMachine
import com.alvivex.model.VehicleType
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Foreground service that runs while a car is connected: every fix of the fused location provider
 * goes into ParkingStateMachine.rollingBuffer, and the first time the buffer shows driving speed
 * the connected car's drive is started.
 */
class LocationTrackingService : Service() {

    companion object {
        private const val EXTRA_VEHICLE = "com.alvivex.EXTRA_VEHICLE"
        private const val CHANNEL_ID = "location_tracking_channel"
        private const val NOTIFICATION_ID = 1002

        /**
         * Uses startForegroundService, so onStartCommand must reach startForeground soon
         * afterwards, which it does before its other steps.
         */
        fun startTracking(context: Context, vehicle: VehicleType) {
            val intent = Intent(context, LocationTrackingService::class.java).putExtra(EXTRA_VEHICLE, vehicle.name)
            ContextCompat.startForegroundService(context, intent)
        }

        fun stopTracking(context: Context) {
            context.stopService(Intent(context, LocationTrackingService::class.java))
        }
    }

    /**
     * SupervisorJob stops one failed launch from cancelling the scope, so later launches still
     * run; the scope lives until onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var vehicle: VehicleType? = null
    /**
     * Set once and never cleared, so one service instance starts at most one drive; a new instance
     * after stopTracking starts with it false.
     */
    private var driveStarted = false

    /**
     * Internal so tests can push LocationResults straight into onLocation without the fused
     * provider; a batch is handled fix by fix, in order.
     */
    internal val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            result.locations.forEach { onLocation(it) }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    @SuppressLint("MissingPermission")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Re-creating a channel with an existing ID leaves a single channel, so this can run on
        // every start command.
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.service_notif_title), NotificationManager.IMPORTANCE_LOW)
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle(getString(R.string.service_notif_title))
            .setContentText(getString(R.string.service_notif_content))
            .setOngoing(true)
            .build()
        // Called first so the deadline set by startForegroundService is met even if the steps
        // below are slow; the location type declares what the foreground work is for.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)

        // A null intent or missing extra leaves vehicle unchanged. Names written by startTracking
        // come from vehicle.name, so valueOf matches them; an unknown name would throw.
        intent?.getStringExtra(EXTRA_VEHICLE)?.let { vehicle = VehicleType.valueOf(it) }
        // Asks for a fix about every 5,000 ms at high accuracy. Callbacks run on the main looper,
        // so onLocation and its driveStarted flag are only touched from one thread.
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 5_000L).build()
        LocationServices.getFusedLocationProviderClient(this)
            .requestLocationUpdates(request, locationCallback, Looper.getMainLooper())
        // If the process is killed, the system restarts the service with the same intent, so the
        // vehicle extra comes back.
        return START_REDELIVER_INTENT
    }

    private fun onLocation(location: Location) {
        // The buffer is fed even when no vehicle is known, so other readers of rollingBuffer still
        // see current fixes.
        ParkingStateMachine.rollingBuffer.add(location)
        val car = vehicle ?: return
        // In the tests a fix at 2 m/s does not count as driving, while one at 15 m/s does.
        if (!driveStarted && ParkingStateMachine.rollingBuffer.wasDrivingRecently()) {
            driveStarted = true
            // Runs off the main thread on IO; if onDestroy cancels the scope first, this launch
            // may not finish.
            scope.launch { ParkingStateMachine.onVehicleDriveStarted(applicationContext, car) }
        }
    }

    override fun onDestroy() {
        // Must pass the same callback object that was registered, or updates keep arriving.
        LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(locationCallback)
        scope.cancel()
        super.onDestroy()
    }
}
