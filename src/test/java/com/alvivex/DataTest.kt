/*
 * Checks the storage, preference and logging layers directly, without the UI. Each test starts
 * from resetAppState. Storage is exercised through ParkingRepository over the singleton
 * AppDatabase, preferences through PreferenceManager and its DataStore, and logging through the
 * global EventLogger.
 */
package com.alvivex

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.alvivex.data.AppDatabase
import com.alvivex.data.ParkingRepository
import com.alvivex.data.PreferenceManager
import com.alvivex.data.dataStore
import com.alvivex.fusion.EventLogger
import com.alvivex.model.ParkingRecord
import com.alvivex.model.VehicleType
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** Jobs 13, 15 and 16: the diagnostic log, the preferences and the Room storage. */
@RunWith(AndroidJUnit4::class)
class DataTest {
    private lateinit var context: Context

    @Before
    fun setUp() {
        context = resetAppState()
    }

    @Test
    fun storageReplacesConfirmsDeletesAndFallsBackToSubaru() = runBlocking {
        val database = AppDatabase.getDatabase(context)
        // getDatabase returns the same instance on every call.
        assertTrue(database === AppDatabase.getDatabase(context))
        val repository = ParkingRepository(database.parkingDao())
        repository.saveRecord(ParkingRecord(VehicleType.SUBARU, 45.0, 15.0, "Old", 1_000L, isConfirmed = false))
        // A second save for the same vehicle replaces the first, so only the 46.0 record remains.
        repository.saveRecord(ParkingRecord(VehicleType.SUBARU, 46.0, 16.0, null, 2_000L, isConfirmed = false))
        assertEquals(ParkingRecord(VehicleType.SUBARU, 46.0, 16.0, null, 2_000L, false), repository.getRecordForVehicle(VehicleType.SUBARU).first())
        assertNull(repository.getRecordForVehicle(VehicleType.TALISMAN).first())

        repository.confirmRecord(VehicleType.SUBARU)
        // Confirming a vehicle that has no record creates nothing, so one row remains.
        repository.confirmRecord(VehicleType.TALISMAN)
        assertTrue(repository.getRecordForVehicleSync(VehicleType.SUBARU)!!.isConfirmed)
        assertEquals(1, repository.allRecords.first().size)

        repository.deleteRecord(VehicleType.SUBARU)
        assertTrue(repository.allRecords.first().isEmpty())

        // A stored vehicle name that no longer exists reads as the Subaru.
        val sqlite = database.openHelper.writableDatabase
        // Values follow the table's column order and bypass the repository: the vehicle name is
        // written raw and the confirmed flag as 1.
        sqlite.execSQL("INSERT INTO parking_records VALUES (?, ?, ?, ?, ?, ?)", arrayOf<Any?>("GOLF", 1.0, 2.0, null, 3L, 1))
        assertEquals(VehicleType.SUBARU, repository.allRecords.first().single().vehicleType)
        // Removed so the extra row does not outlive the test.
        sqlite.execSQL("DELETE FROM parking_records WHERE vehicleType = ?", arrayOf<Any?>("GOLF"))
    }

    @Test
    fun preferencesTrimTheNameKeepMotionOnUntilSetAndClearOnlyAMatchingMac() = runBlocking {
        val preferences = PreferenceManager(context)
        // Display names are stored trimmed and BT names as given, as the asserts below show.
        preferences.saveSubaruConfig("  Forester ", " Car BT ", "AA:BB")
        preferences.saveTalismanConfig(" Tali ", "T BT", "CC:DD")
        assertEquals("Forester", preferences.subaruDisplayName.first())
        assertEquals(" Car BT ", preferences.subaruBtName.first())
        assertEquals("Tali", preferences.talismanDisplayName.first())
        assertEquals("CC:DD", preferences.talismanBtMac.first())

        // With the key removed, motion detection reads as enabled by default.
        context.dataStore.edit { it.remove(PreferenceManager.MOTION_DETECTION_ENABLED) }
        assertTrue(preferences.motionDetectionEnabled.first())
        preferences.setMotionDetectionEnabled(false)
        assertFalse(preferences.motionDetectionEnabled.first())

        // A MAC other than the stored one leaves the config untouched. The matching MAC clears
        // both MAC and BT name but keeps the display name.
        preferences.clearSubaruBtConfigIfMatched("CC:DD")
        assertEquals("AA:BB", preferences.subaruBtMac.first())
        preferences.clearSubaruBtConfigIfMatched("AA:BB")
        assertEquals("", preferences.subaruBtMac.first())
        assertEquals("", preferences.subaruBtName.first())
        assertEquals("Forester", preferences.subaruDisplayName.first())
    }

    @Test
    fun eventLoggerKeepsTheLast50NewestFirstAndClears() {
        (1..55).forEach { EventLogger.log(context, "Tag", "event $it") }
        val events = EventLogger.eventsFlow.value
        assertEquals(50, events.size)
        assertEquals("event 55", events.first().message)
        assertEquals("event 6", events.last().message)
        // Each formatted line is a bracketed two-digit hours:minutes:seconds time, the bracketed
        // tag, then the message.
        assertTrue(EventLogger.getFormattedLog().lines().first().matches(Regex("""\[\d\d:\d\d:\d\d] \[Tag] event 55""")))

        EventLogger.log(context, "BT", "hello", showToast = true)
        // The toast is posted to the main looper, so it appears only after idling; its text is a
        // fixed prefix, then the bracketed tag and the message.
        ShadowLooper.idleMainLooper()
        assertEquals("\uD83D\uDD14 [BT] hello", ShadowToast.getTextOfLatestToast())

        EventLogger.clear()
        assertTrue(EventLogger.eventsFlow.value.isEmpty())
        assertEquals("", EventLogger.getFormattedLog())
    }
}
