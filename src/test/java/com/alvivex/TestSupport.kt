package com.alvivex

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.alvivex.data.AppDatabase
import com.alvivex.data.ParkingRepository
import com.alvivex.data.PreferenceManager
import com.alvivex.fusion.EventLogger
import com.alvivex.fusion.ParkingStateMachine
import com.alvivex.model.VehicleType
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowLooper

/** The database, DataStore and singletons outlive a test in Robolectric's sandbox: each test starts from empty. */
fun resetAppState(): Context {
    val context = ApplicationProvider.getApplicationContext<Context>()
    runBlocking {
        val repository = ParkingRepository(AppDatabase.getDatabase(context).parkingDao())
        VehicleType.entries.forEach { repository.deleteRecord(it) }
        PreferenceManager(context).saveSubaruConfig("", "", "")
        PreferenceManager(context).saveTalismanConfig("", "", "")
    }
    ParkingStateMachine.rollingBuffer.clear()
    ParkingStateMachine.activeDrivingVehicle.value = null
    EventLogger.clear()
    return context
}

/** Waits for work on other threads (goAsync receivers, Room, DataStore), running the main looper meanwhile. */
fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met within $timeoutMs ms" }
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
}
