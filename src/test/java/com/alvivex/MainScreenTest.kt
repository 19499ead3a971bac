/*
 * Drives the main screen, settings, about dialog and map through MainActivity with the real view
 * model, database and preferences. GeocoderWithAddress replaces the platform geocoder, so each
 * test chooses whether a street is found; its address is a shared static value that setUp resets.
 * Tests change state through the repository, which the screen observes, or by calling the view
 * model on the UI thread. They then wait for the expected text, stored record or started intent.
 * markers finds the map view in the window and reads its overlays.
 */
package com.alvivex

import android.bluetooth.BluetoothManager
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.alvivex.data.AppDatabase
import com.alvivex.data.ParkingRepository
import com.alvivex.data.PreferenceManager
import com.alvivex.fusion.ParkingStateMachine
import com.alvivex.model.ParkingRecord
import com.alvivex.model.VehicleType
import com.alvivex.ui.MainViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

/** Stands in for the platform geocoder, which Robolectric leaves empty. */
@Implements(Geocoder::class)
class GeocoderWithAddress {
    /**
     * Static and shared by every test; setUp clears it before each one.
     */
    companion object {
        var address: String? = null
    }

    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
        listOfNotNull(address?.let { Address(java.util.Locale.US).apply { thoroughfare = it; subThoroughfare = "1" } })
}

/** Jobs 2 to 7 through the real MainActivity, its view model and the real database and preferences. */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [GeocoderWithAddress::class])
class MainScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private lateinit var context: Context
    private lateinit var repository: ParkingRepository
    private val viewModel get() = ViewModelProvider(compose.activity)[MainViewModel::class.java]

    private fun location(latitude: Double, longitude: Double) = Location("test").apply {
        this.latitude = latitude
        this.longitude = longitude
        time = System.currentTimeMillis()
    }

    private fun record(vehicle: VehicleType) = runBlocking { repository.getRecordForVehicleSync(vehicle) }

    private fun waitForText(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Before
    fun setUp() {
        context = resetAppState()
        repository = ParkingRepository(AppDatabase.getDatabase(context).parkingDao())
        GeocoderWithAddress.address = null
        // Waiting for the park button's text ensures the main screen is up before any test step.
        waitForText("Park Subaru here")
    }

    @Test
    fun parkHereSavesTheLocationWithItsAddressOnlyWhenALocationIsKnown() {
        compose.onNodeWithText("Park Subaru here").performClick()
        compose.waitForIdle()
        Thread.sleep(300)
        // With no known location, the park click saves nothing.
        assertNull(record(VehicleType.SUBARU))

        compose.runOnUiThread { viewModel.updateCurrentLocation(location(45.81234, 15.97812)) }
        GeocoderWithAddress.address = "Ilica"
        compose.onNodeWithText("Park Subaru here").performClick()
        waitFor { record(VehicleType.SUBARU) != null }
        // Street then house number, from the shadow address.
        assertEquals("Ilica 1", record(VehicleType.SUBARU)!!.address)
        assertTrue(record(VehicleType.SUBARU)!!.isConfirmed)

        GeocoderWithAddress.address = null
        compose.onNodeWithText("Park Renault Talisman here").performClick()
        waitFor { record(VehicleType.TALISMAN) != null }
        // With no street, the address falls back to coordinates at 4 decimals: 45.81234 becomes
        // 45.8123 and 15.97812 becomes 15.9781.
        assertEquals("45.8123, 15.9781", record(VehicleType.TALISMAN)!!.address)
    }

    @Test
    fun statusCardsShowPlaceTimeAndDistanceOrNoRecord() {
        val twoHoursAgo = System.currentTimeMillis() - 2 * 3_600_000L
        runBlocking {
            repository.saveRecord(ParkingRecord(VehicleType.SUBARU, 45.8150, 15.9819, "Ilica 1", twoHoursAgo))
        }
        waitForText("Ilica 1")
        // Without a current location the card shows the elapsed time and no distance, while the
        // other car has no record.
        compose.onNodeWithText("2 h ago \u2022 Distance unknown").assertExists()
        compose.onNodeWithText("No parking record").assertExists()

        // 0.01 degrees of latitude north of the car: about 1.1 km.
        compose.runOnUiThread { viewModel.updateCurrentLocation(location(45.8250, 15.9819)) }
        waitForText("2 h ago \u2022 1.1 km away")
        // No timestamp is given, so the record gets the current time, shown as just now; with no
        // address, its coordinates are shown instead.
        runBlocking { repository.saveRecord(ParkingRecord(VehicleType.TALISMAN, 45.8245, 15.9819, null)) }
        waitForText("45.8245, 15.9819")
        // 0.0005 degrees of latitude is about 55 m.
        compose.onNodeWithText("Just now \u2022 55 m away").assertExists()
    }

    @Test
    fun walkOpensGoogleMapsWalkingNavigationOrTheWebDirections() {
        compose.onNodeWithText("Walk to Subaru").assertIsNotEnabled()
        runBlocking { repository.saveRecord(ParkingRecord(VehicleType.SUBARU, 45.815, 15.9819)) }
        // Polled, because the button is enabled only once the saved record reaches the screen.
        compose.waitUntil(5_000) { runCatching { compose.onNodeWithText("Walk to Subaru").assertIsEnabled() }.isSuccess }

        compose.onNodeWithText("Walk to Subaru").performClick()
        val web = shadowOf(compose.activity).nextStartedActivity
        // With no app handling the navigation scheme, the web directions URL is opened.
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=45.815,15.9819&travelmode=walking", web.dataString)

        val maps = ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity")
        // Once an activity handles the navigation scheme, the app starts the navigation intent,
        // addressed to that package.
        shadowOf(context.packageManager).addActivityIfNotPresent(maps)
        shadowOf(context.packageManager).addIntentFilterForActivity(maps, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("google.navigation")
        })
        compose.onNodeWithText("Walk to Subaru").performClick()
        val navigation = shadowOf(compose.activity).nextStartedActivity
        assertEquals("google.navigation:q=45.815,15.9819&mode=w", navigation.dataString)
        assertEquals("com.google.android.apps.maps", navigation.`package`)
    }

    @Test
    fun settingsPickAPairedDeviceAndSaveTheTrimmedNameEverywhere() {
        shadowOf(compose.activity.application).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        val device = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01")
        shadowOf(device).setName("Forester BT")
        shadowOf(adapter).setBondedDevices(setOf(device))

        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onAllNodesWithText("Choose from paired devices").onFirst().performClick()
        compose.onNodeWithText("Forester BT").performClick()
        // The first text field is the SUBARU display name, given padding that save must trim.
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("  Forester  ")

        // The second node with this text is the one that opens the app's details settings.
        compose.onAllNodesWithText("Location all the time")[1].performScrollTo().performClick()
        val details = shadowOf(compose.activity).nextStartedActivity
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
        assertEquals("package:com.alvivex", details.dataString)

        // Save stores the trimmed display name with the picked device's name and MAC, and the
        // screen relabels the car everywhere.
        compose.onNodeWithText("Save").performScrollTo().performClick()
        waitForText("Park Forester here")
        compose.onNodeWithText("Forester").assertExists()
        compose.onNodeWithText("Walk to Forester").assertExists()
        val preferences = PreferenceManager(context)
        runBlocking {
            assertEquals("Forester", preferences.subaruDisplayName.first())
            assertEquals("Forester BT", preferences.subaruBtName.first())
            assertEquals("AA:BB:CC:DD:EE:01", preferences.subaruBtMac.first())
        }
    }

    @Test
    fun aboutCopiesTheAccountAndOpensPaypal() {
        compose.onNodeWithContentDescription("About").performClick()
        compose.onNodeWithText("Copy PayPal account").performScrollTo().performClick()
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Copying puts the account text on the clipboard and confirms with a toast.
        assertEquals("paypal-account@example.com", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("PayPal account copied", ShadowToast.getTextOfLatestToast())

        compose.onAllNodesWithText("Donate with PayPal").onFirst().performScrollTo().performClick()
        assertEquals("https://www.paypal.com/paypalme/example", shadowOf(compose.activity).nextStartedActivity.dataString)
    }

    @Test
    fun mapShowsAMarkerPerParkedCarAndYouAreHereThenTheCarBeingDriven() {
        runBlocking {
            repository.saveRecord(ParkingRecord(VehicleType.SUBARU, 45.815, 15.9819))
            repository.saveRecord(ParkingRecord(VehicleType.TALISMAN, 45.816, 15.9819))
        }
        compose.runOnUiThread { viewModel.updateCurrentLocation(location(45.817, 15.9819)) }
        compose.waitUntil(5_000) { markers().size == 3 }
        // Markers come in the order MapContainer adds them: both parked cars, then the current
        // location.
        assertEquals(listOf("Subaru", "Renault Talisman", "You are here"), markers().map { it.title })
        assertEquals("Parked here", markers()[0].snippet)

        // Starting the TALISMAN drive shows the driving label, and as its record goes, its marker
        // is removed.
        runBlocking { ParkingStateMachine.onVehicleDriveStarted(context, VehicleType.TALISMAN) }
        waitForText("Renault Talisman is on the road")
        compose.waitUntil(5_000) { markers().map { it.title } == listOf("Subaru", "You are here") }
    }

    private fun markers(): List<Marker> {
        // Depth-first search of the view tree for the first MapView; the window is expected to
        // hold one.
        fun find(view: View): MapView? = view as? MapView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        return find(compose.activity.window.decorView)!!.overlays.filterIsInstance<Marker>()
    }
}
