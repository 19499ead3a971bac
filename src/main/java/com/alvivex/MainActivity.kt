/*
 * Shows a splash for 1.5 seconds and then a Compose screen for two vehicles: a map, a status card
 * for each, manual park buttons, and settings and about sheets. The screen reads one state flow
 * from the activity-scoped view model and sends user actions back to it as calls. When the main
 * screen first composes, it asks the activity to request permissions. The result handler then
 * pushes a fresh location into the view model and wakes Bluetooth. Blank stored vehicle names are
 * replaced by localized defaults before any component sees them.
 */
package com.alvivex

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope

import com.alvivex.fusion.BluetoothWakeUpHelper
import com.alvivex.fusion.FreshLocationHelper
import com.alvivex.model.VehicleType
import com.alvivex.ui.MainViewModel
import com.alvivex.ui.components.AboutBottomSheet
import com.alvivex.ui.components.ActionButtons
import com.alvivex.ui.components.MapContainer
import com.alvivex.ui.components.SettingsBottomSheet
import com.alvivex.ui.components.SplashContent
import com.alvivex.ui.components.StatusCard
import com.alvivex.ui.theme.AlviVexTheme
import com.alvivex.ui.theme.DarkBackground
import com.alvivex.ui.theme.SurfaceDark
import com.alvivex.ui.theme.TextPrimary
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(
    viewModel: MainViewModel,
    onRequestPermissions: () -> Unit
) {
    // Each new uiState emission recomposes the screen, and the map, cards, buttons and settings
    // sheet all read from this one snapshot.
    val uiState by viewModel.uiState.collectAsState()
    // These flags use remember rather than rememberSaveable, so an open sheet closes when the
    // activity is recreated.
    var showSettings by remember { mutableStateOf(false) }
    var showAbout by remember { mutableStateOf(false) }

    // Résoudre les noms par défaut localisés si non personnalisés
    val subaruName = uiState.subaruDisplayName.ifBlank { stringResource(R.string.default_vehicle_1) }
    // ifBlank also treats whitespace-only names as unset, so a stored name of "  " is shown as the
    // default_vehicle_2 string.
    val talismanName = uiState.talismanDisplayName.ifBlank { stringResource(R.string.default_vehicle_2) }

    // Keyed on Unit, so it runs each time MainScreen enters composition. Because MainScreen is
    // composed only after the splash ends, the permission dialog appears after the splash and
    // again after any activity recreation.
    LaunchedEffect(Unit) {
        onRequestPermissions()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    AppBarTitle()
                },
                actions = {
                    IconButton(onClick = { showAbout = true }) {
                        // The icon composables carry the localized content descriptions for the
                        // action buttons.
                        AboutIcon()
                    }
                    IconButton(onClick = { showSettings = true }) {
                        SettingsIcon()
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = SurfaceDark
                )
            )
        },
        containerColor = DarkBackground
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .background(DarkBackground),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // --- Zone de la Carte ---
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment = Alignment.TopStart
            ) {
                // The map gets both parking records, the device location and the vehicle currently
                // marked as driving, so it can place every marker from the same state snapshot.
                MapContainer(
                    subaruName = subaruName,
                    talismanName = talismanName,
                    subaruRecord = uiState.subaruRecord,
                    talismanRecord = uiState.talismanRecord,
                    currentLocation = uiState.currentLocation,
                    activeDrivingVehicle = uiState.activeDrivingVehicle
                )
            }

            // --- Cartes de Statut & Actions ---
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Both cards share one currentLocation and differ only in vehicle type, name and
                // parking record.
                StatusCard(
                    vehicleType = VehicleType.SUBARU,
                    vehicleName = subaruName,
                    lastParkingRecord = uiState.subaruRecord,
                    currentLocation = uiState.currentLocation
                )
                
                StatusCard(
                    vehicleType = VehicleType.TALISMAN,
                    vehicleName = talismanName,
                    lastParkingRecord = uiState.talismanRecord,
                    currentLocation = uiState.currentLocation
                )
                
                // Only the vehicle identifier comes back through onManualPark; the view model
                // decides what parking means for it.
                ActionButtons(
                    subaruName = subaruName,
                    talismanName = talismanName,
                    subaruRecord = uiState.subaruRecord,
                    talismanRecord = uiState.talismanRecord,
                    onManualPark = { viewModel.manualParkVehicle(it) }
                )
            }
        }

        // --- Feuilles Modales (Popups) ---
        if (showSettings) {
            // The settings sheet is seeded with the resolved names, so an unchanged default label
            // is passed back through onSaveAllVehicleSettings as though it had been typed.
            SettingsBottomSheet(
                subaruDisplayName = subaruName,
                subaruBtName = uiState.subaruBtName,
                subaruBtMac = uiState.subaruBtMac,
                talismanDisplayName = talismanName,
                talismanBtName = uiState.talismanBtName,
                talismanBtMac = uiState.talismanBtMac,
                onSaveAllVehicleSettings = { sN, sB, sM, tN, tB, tM, _ ->
                    viewModel.saveAllVehicleSettings(sN, sB, sM, tN, tB, tM, false)
                },
                onDismiss = { showSettings = false }
            )
        }

        // The about sheet has no callbacks besides dismissal, which just clears the flag.
        if (showAbout) {
            AboutBottomSheet(
                onDismiss = { showAbout = false }
            )
        }
    }
}

/**
 * The launcher, and the screen that the parking notification opens: the splash for a short
 * moment, then MainScreen.
 */
class MainActivity : ComponentActivity() {
    /**
     * viewModels() ties the view model to this activity, so uiState outlives configuration changes
     * while the splash flag and sheet flags do not.
     */
    private val viewModel: MainViewModel by viewModels()

    // Missing entries are permissions this Android version does not ask for at runtime.
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { granted ->
        if (granted[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            granted[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        ) {
            // The job is cancelled with the activity's lifecycle. A null fix is dropped, leaving
            // the previous location in the state.
            lifecycleScope.launch {
                FreshLocationHelper.getFreshCurrentLocation(this@MainActivity)?.let { viewModel.updateCurrentLocation(it) }
            }
        }
        // The check is != false, not == true, so an absent key counts as granted. On API 30,
        // BLUETOOTH_CONNECT is never requested, the lookup gives null, and the wake-up still runs.
        // On API 31 and later it runs only if the user granted the permission.
        if (granted[Manifest.permission.BLUETOOTH_CONNECT] != false) {
            BluetoothWakeUpHelper.wakeUpBluetooth(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            AlviVexTheme {
                // remember sits inside setContent, so a recreated activity shows the splash again
                // for the full delay.
                var showSplash by remember { mutableStateOf(true) }
                LaunchedEffect(Unit) {
                    // The 1500 ms delay is fixed and does not wait for permissions or data to
                    // load.
                    delay(1500)
                    showSplash = false
                }
                // Later children of a Box draw on top. The splash therefore covers MainScreen,
                // which composes at the moment showSplash turns false, so the main screen is
                // visible underneath while the splash fades out.
                Box {
                    if (!showSplash) {
                        MainScreen(viewModel, onRequestPermissions = ::requestAppPermissions)
                    }
                    AnimatedVisibility(visible = showSplash, exit = fadeOut()) {
                        SplashContent()
                    }
                }
            }
        }
    }

    /**
     * Location is always requested. BLUETOOTH_CONNECT is added from API 31 (S) and
     * POST_NOTIFICATIONS from API 33 (TIRAMISU); for example, API 32 requests three permissions.
     * The launcher was registered when the activity was constructed, which is what allows launch
     * here.
     */
    private fun requestAppPermissions() {
        val permissions = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions += Manifest.permission.BLUETOOTH_CONNECT
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions += Manifest.permission.POST_NOTIFICATIONS
        }
        permissionLauncher.launch(permissions.toTypedArray())
    }
}

/**
 * The title takes its text from app_name, so the bar shows the localized application name.
 */
@Composable
private fun AppBarTitle() {
    Text(stringResource(R.string.app_name), color = TextPrimary, fontWeight = FontWeight.Bold)
}

@Composable
private fun AboutIcon() {
    // The content description lets accessibility services announce the icon using the action_about
    // string.
    Icon(Icons.Filled.Info, contentDescription = stringResource(R.string.action_about), tint = TextPrimary)
}

@Composable
private fun SettingsIcon() {
    // The settings icon follows the same pattern, using action_settings as its spoken label.
    Icon(Icons.Filled.Settings, contentDescription = stringResource(R.string.action_settings), tint = TextPrimary)
}
