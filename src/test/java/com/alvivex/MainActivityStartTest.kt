/*
 * Starts the real MainActivity under Robolectric on a fixed phone-sized screen, with native
 * graphics so drawing produces real pixels. It waits until both car cards show, then walks through
 * the permission request and checks that a buffered fix reaches the view model. It ends by
 * printing every text and content description in the semantics tree and writing a PNG of the
 * window, so each run also gives a picture of the main screen.
 */
package com.alvivex

import android.Manifest.permission.ACCESS_COARSE_LOCATION as COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION as FINE_LOCATION
import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.POST_NOTIFICATIONS
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.alvivex.fusion.ParkingStateMachine
import com.alvivex.ui.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Job 1, and the README's start command: launches the real MainActivity, waits past the splash,
 * prints the texts of the main screen and saves a screenshot to target/main-screen.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityStartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun setUp() {
        resetAppState()
    }

    @Test
    fun startShowsSplashThenMainScreen() {
        // Two "No parking record" texts, one per car card, mark that the main screen is up, and
        // "Car Parking Finder" is expected gone by then.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("No parking record").fetchSemanticsNodes().size == 2 }
        compose.onNodeWithText("AlviVex").assertExists()
        compose.onNodeWithContentDescription("About").assertExists()
        compose.onNodeWithContentDescription("Settings").assertExists()
        compose.onNodeWithText("Subaru").assertExists()
        compose.onNodeWithText("Renault Talisman").assertExists()
        compose.onNodeWithText("Car Parking Finder").assertDoesNotExist()

        // The permissions are asked for; once granted, the location reaches the screen.
        val request = shadowOf(compose.activity).lastRequestedPermission
        // The activity asks for all four permissions in one request, in this order.
        assertEquals(
            listOf(FINE_LOCATION, COARSE_LOCATION, BLUETOOTH_CONNECT, POST_NOTIFICATIONS),
            request.requestedPermissions.toList()
        )
        // Buffered before the grant; the test expects the view model's location to come from this
        // fix once permission is given.
        ParkingStateMachine.rollingBuffer.add(Location("gps").apply {
            latitude = 45.815
            longitude = 15.9819
            time = System.currentTimeMillis()
        })
        shadowOf(compose.activity.application).grantPermissions(*request.requestedPermissions)
        // One grant result per requested permission, matching the four above.
        compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(4) { PERMISSION_GRANTED })
        val viewModel = ViewModelProvider(compose.activity)[MainViewModel::class.java]
        compose.waitUntil(5_000) { viewModel.currentLocation.value?.latitude == 45.815 }

        println("== The main screen shows:")
        // The unmerged tree lists each node's own texts instead of merging them into parents.
        printTexts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        val view = compose.activity.window.decorView
        // Draws the whole window, decor included, at its laid-out size.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // A relative path, resolved against the test's working directory.
        val file = File("target/main-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== Screenshot: ${file.absolutePath}")
    }

    /**
     * Depth-first: a node's texts, then its descriptions in brackets, then its children in order.
     */
    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  ${it.text}") }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("  [$it]") }
        node.children.forEach { printTexts(it) }
    }
}
