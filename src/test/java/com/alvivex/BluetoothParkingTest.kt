/*
 * Drives the Bluetooth parking flow end to end under Robolectric. The tests send real ACL connect
 * and disconnect broadcasts carrying shadow devices, and feed location fixes into the tracking
 * service or into ParkingStateMachine.rollingBuffer. They then check the database, the event log,
 * started and stopped services, the posted notification and the queued WorkManager work. setUp
 * resets the app, opens the real repository, installs the test WorkManager and configures both
 * cars, so every test begins from the same two configurations. Asynchronous effects are awaited
 * with waitFor rather than assumed.
 */
package com.alvivex

import android.app.Application
import android.app.NotificationManager
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.location.Location
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.alvivex.data.AppDatabase
import com.alvivex.data.ParkingRepository
import com.alvivex.data.PreferenceManager
import com.alvivex.fusion.BluetoothWakeUpHelper
import com.alvivex.fusion.EventLogger
import com.alvivex.fusion.ParkingStateMachine
import com.alvivex.model.ParkingRecord
import com.alvivex.model.VehicleType
import com.alvivex.receiver.NotificationActionReceiver
import com.alvivex.service.AutoConfirmWorker
import com.alvivex.service.LocationTrackingService
import com.google.android.gms.location.LocationResult
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Jobs 8 to 12 and 14: the broadcasts, service, notification and work as the manifest joins them. */
@RunWith(AndroidJUnit4::class)
class BluetoothParkingTest {
    private lateinit var context: Context
    private lateinit var repository: ParkingRepository
    /**
     * Getters rather than fields, so each test reads the shadows of the context that setUp
     * assigned.
     */
    private val application get() = shadowOf(context as Application)
    private val notifications get() = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    private val adapter get() = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    @Before
    fun setUp() {
        context = resetAppState()
        repository = ParkingRepository(AppDatabase.getDatabase(context).parkingDao())
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        // The SUBARU MAC is stored in lower case and the TALISMAN MAC with dashes, while
        // broadcasts use upper case with colons, so the tests expect matching to ignore case and
        // separator.
        runBlocking { PreferenceManager(context).saveSubaruConfig("Forester", "", "aa:bb:cc:dd:ee:01") }
        runBlocking { PreferenceManager(context).saveTalismanConfig("", "Talisman BT", "AA-BB-CC-DD-EE-02") }
    }

    /**
     * getRemoteDevice accepts only an upper-case, colon-separated address, which is why every
     * broadcast here uses that form.
     */
    private fun broadcast(action: String, mac: String) {
        context.sendBroadcast(Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(mac)))
    }

    /**
     * Reads synchronously, so assertions and waitFor conditions can poll it.
     */
    private fun record(vehicle: VehicleType) = runBlocking { repository.getRecordForVehicleSync(vehicle) }

    private fun logged(tag: String) = EventLogger.eventsFlow.value.any { it.tag == tag }

    /**
     * A fix with no speed set, standing for the car at rest where it parks; the disconnect tests
     * read their saved latitude from it.
     */
    private fun bufferStop() = ParkingStateMachine.rollingBuffer.add(Location("gps").apply {
        latitude = 45.815
        longitude = 15.9819
        time = System.currentTimeMillis()
    })

    /** The notification action receiver kept its broadcast alive with goAsync and finished it after its work. */
    private fun actionFinishedAfterItsWork() = shadowOf(application.registeredReceivers.map { it.broadcastReceiver }
        .filterIsInstance<NotificationActionReceiver>().single()).run {
        // future.get throws after 5 seconds if finish was never called, so the check fails instead
        // of hanging.
        wentAsync() && shadowOf(originalPendingResult).future.get(5, TimeUnit.SECONDS) != null
    }

    /**
     * Looked up by the worker class name, which WorkManager adds as a tag to every request by
     * default.
     */
    private fun autoConfirmWork() =
        WorkManager.getInstance(context).getWorkInfosByTag(AutoConfirmWorker::class.java.name).get()

    @Test
    fun connectOfAConfiguredCarStartsTrackingAndAnUnknownDeviceDoesNothing() {
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, "AA:BB:CC:DD:EE:99")
        // Idling the looper and sleeping give any asynchronous handling time to run, so the empty
        // log and missing service show that the unknown MAC was ignored.
        ShadowLooper.idleMainLooper()
        Thread.sleep(500)
        assertTrue(EventLogger.eventsFlow.value.isEmpty())
        assertNull(application.nextStartedService)

        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, "AA:BB:CC:DD:EE:01")
        waitFor { logged("Vozilo povezano") }
        assertTrue(logged("BT Spajanje"))
        // peek leaves the intent queued, so the next line can still take it with
        // nextStartedService.
        waitFor { application.peekNextStartedService() != null }
        assertEquals(LocationTrackingService::class.java.name, application.nextStartedService.component!!.className)
    }

    @Test
    fun fixesAtDrivingSpeedStartTheDriveOfTheConnectedCar() {
        // A stored TALISMAN record makes the drive start visible: the test expects the record to
        // be deleted.
        runBlocking { repository.saveRecord(ParkingRecord(VehicleType.TALISMAN, 45.815, 15.9819)) }
        LocationTrackingService.startTracking(context, VehicleType.TALISMAN)
        // Built from the intent that startTracking sent, so onStartCommand sees the vehicle extra.
        val service = Robolectric.buildService(LocationTrackingService::class.java, application.nextStartedService)
            .create().startCommand(0, 1).get()

        service.locationCallback.onLocationResult(LocationResult.create(listOf(Location("gps").apply {
            latitude = 45.815
            longitude = 15.9819
            time = System.currentTimeMillis()
            speed = 2f
        })))
        // The drive start runs in a coroutine, so the short sleep gives a wrong start time to
        // surface before asserting there was none.
        Thread.sleep(300)
        assertNull(ParkingStateMachine.activeDrivingVehicle.value)

        service.locationCallback.onLocationResult(LocationResult.create(listOf(Location("gps").apply {
            latitude = 45.816
            longitude = 15.9819
            time = System.currentTimeMillis()
            // About 111 m north of the first fix, at 15 m/s, which the rolling buffer reads as
            // driving.
            speed = 15f
        })))
        waitFor { record(VehicleType.TALISMAN) == null }
        assertEquals(VehicleType.TALISMAN, ParkingStateMachine.activeDrivingVehicle.value)
    }

    @Test
    fun disconnectOfTheSubaruSavesItUnconfirmedNotifiesAndSchedulesTheAutoConfirm() {
        bufferStop()
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, "AA:BB:CC:DD:EE:01")
        // The saved position comes from the buffered stop fix, not from the broadcast.
        waitFor { record(VehicleType.SUBARU) != null }
        val saved = record(VehicleType.SUBARU)!!
        assertEquals(45.815, saved.latitude, 1e-9)
        assertFalse(saved.isConfirmed)
        waitFor { autoConfirmWork().isNotEmpty() }
        val notification = notifications.allNotifications.single()
        // The title uses the configured display name, and the second action offers the other car.
        assertEquals("Forester parked", notification.extras.getString("android.title"))
        assertEquals("It was the Renault Talisman", notification.actions[1].title.toString())
        var stopped: Intent? = null
        // Captures the stopped intent during the wait so it can be checked afterwards.
        waitFor { application.nextStoppedService?.also { stopped = it } != null }
        assertEquals(LocationTrackingService::class.java.name, stopped!!.component!!.className)
    }

    @Test
    fun disconnectOfTheTalismanByNameSavesItConfirmedAndNoLocationOnlyWarns() {
        application.grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT)
        val device = adapter.getRemoteDevice("AA:BB:CC:DD:EE:03")
        shadowOf(device).setName("My Talisman BT")
        // This MAC matches neither car, and the name only contains the configured TALISMAN BT
        // name. The test expects the device still to be recognised and logged, but with an empty
        // buffer nothing is saved.
        context.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        waitFor(15_000) { logged("BT Prekid") }
        assertNull(record(VehicleType.TALISMAN))

        bufferStop()
        // This time the buffer holds a fix, and the MAC differs from the stored one only in its
        // separators.
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, "AA:BB:CC:DD:EE:02")
        waitFor { record(VehicleType.TALISMAN) != null }
        // The TALISMAN path saves the record confirmed, with no notification and no auto-confirm
        // work.
        assertTrue(record(VehicleType.TALISMAN)!!.isConfirmed)
        assertTrue(notifications.allNotifications.isEmpty())
        assertTrue(autoConfirmWork().isEmpty())
    }

    @Test
    fun notificationConfirmAndSwitchActions() {
        runBlocking { ParkingStateMachine.saveSubaruParkingSync(context, 45.815, 15.9819) }
        // Action 0 confirms the record and clears the notification.
        notifications.allNotifications.single().actions[0].actionIntent.send()
        waitFor { record(VehicleType.SUBARU)!!.isConfirmed }
        assertTrue(notifications.allNotifications.isEmpty())
        assertTrue(actionFinishedAfterItsWork())

        runBlocking { ParkingStateMachine.saveSubaruParkingSync(context, 45.815, 15.9819) }
        val saved = record(VehicleType.SUBARU)!!
        // Action 1 moves the record to TALISMAN, keeps every other field and marks it confirmed.
        notifications.allNotifications.single().actions[1].actionIntent.send()
        waitFor { record(VehicleType.SUBARU) == null }
        assertEquals(saved.copy(vehicleType = VehicleType.TALISMAN, isConfirmed = true), record(VehicleType.TALISMAN))
        assertTrue(notifications.allNotifications.isEmpty())
        assertTrue(actionFinishedAfterItsWork())
    }

    @Test
    fun autoConfirmWorkConfirmsTheSubaruAfterItsDelay() {
        runBlocking { ParkingStateMachine.saveSubaruParkingSync(context, 45.815, 15.9819) }
        val work = autoConfirmWork().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        // The test driver runs the work synchronously, so its state is already SUCCEEDED on the
        // next line.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setInitialDelayMet(work.id)
        assertEquals(WorkInfo.State.SUCCEEDED, autoConfirmWork().single().state)
        assertTrue(record(VehicleType.SUBARU)!!.isConfirmed)
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun wakeUpAsksEachBondedDeviceForItsServices() {
        val devices = listOf("AA:BB:CC:DD:EE:01", "AA:BB:CC:DD:EE:02").map { adapter.getRemoteDevice(it) }
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(devices.toSet())
        BluetoothWakeUpHelper.wakeUpBluetooth(context)
        // Each bonded device gets exactly one SDP request.
        devices.forEach { assertEquals(1, shadowOf(it).fetchUuidsWithSdpCount) }
    }
}
