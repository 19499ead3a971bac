/*
 * Holds the text and row content of settings controls. Public label composables can fill any text
 * slot, and private RowScope extensions lay out an icon, an 8 dp gap and a 13 sp label for a
 * Row-based button. Every string comes from resources. The labels call Text with no style, so font
 * and colour come from the surrounding LocalTextStyle and LocalContentColor, such as those of a
 * text field's label slot.
 */
package com.alvivex.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryFull
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alvivex.R
import com.alvivex.model.VehicleType
import com.alvivex.ui.theme.textPrimary

@Composable
fun settingsVehicleNameLabel() { Text(stringResource(R.string.settings_vehicle_name_label)) }

@Composable
private fun RowScope.SubaruBluetoothContent() {
    // Color(Long) reads primaryColorLong as a packed ARGB value, so changing that enum entry's
    // colour retints this icon. The second Bluetooth row below differs only in which VehicleType
    // entry it reads.
    Icon(Icons.Filled.Bluetooth, contentDescription = null, tint = Color(VehicleType.SUBARU.primaryColorLong))
    Spacer(Modifier.width(8.dp))
    Text(stringResource(R.string.settings_bt_select_paired), color = textPrimary, fontSize = 13.sp)
}

@Composable
fun settingsBtNoDevicesLabel() { Text(stringResource(R.string.settings_bt_no_devices)) }

@Composable
fun settingsBtNameLabel() { Text(stringResource(R.string.settings_bt_name_label)) }

@Composable
fun settingsBtMacLabel() { Text(stringResource(R.string.settings_bt_mac_label)) }

/**
 * Renders the same resource as settingsVehicleNameLabel, and each Copy label below mirrors its
 * counterpart above in the same way, so a string change reaches both.
 */
@Composable
fun settingsVehicleNameLabelCopy() { Text(stringResource(R.string.settings_vehicle_name_label)) }

@Composable
private fun RowScope.TalismanBluetoothContent() {
    Icon(Icons.Filled.Bluetooth, contentDescription = null, tint = Color(VehicleType.TALISMAN.primaryColorLong))
    Spacer(Modifier.width(8.dp))
    Text(stringResource(R.string.settings_bt_select_paired), color = textPrimary, fontSize = 13.sp)
}

@Composable
fun settingsBtNoDevicesLabelCopy() { Text(stringResource(R.string.settings_bt_no_devices)) }

@Composable
fun settingsBtNameLabelCopy() { Text(stringResource(R.string.settings_bt_name_label)) }

@Composable
fun settingsBtMacLabelCopy() { Text(stringResource(R.string.settings_bt_mac_label)) }

@Composable
private fun RowScope.LocationPermissionContent() {
                // The two permission rows use fixed hex tints rather than a vehicle colour, so
                // they look the same for every vehicle type.
                Icon(Icons.Filled.LocationOn, contentDescription = null, tint = Color(0xFF3B82F6))
                Spacer(Modifier.width(8.dp))
                Text(stringResource(R.string.settings_background_location), color = textPrimary, fontSize = 13.sp)
}

@Composable
private fun RowScope.BatteryOptimizationContent() {
                Icon(Icons.Filled.BatteryFull, contentDescription = null, tint = Color(0xFFFBBF24))
                Spacer(Modifier.width(8.dp))
                Text(stringResource(R.string.settings_battery_optimization), color = textPrimary, fontSize = 13.sp)
}

@Composable
private fun RowScope.SaveButtonContent() {
    // Only text, with no colour or size, so the enclosing button's content colour and text style
    // apply.
    Text(stringResource(R.string.settings_save))
}
