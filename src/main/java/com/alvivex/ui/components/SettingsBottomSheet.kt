/*
 * Holds the text and row content of settings controls. Public label composables can fill any text
 * slot, and private RowScope extensions lay out an icon, an 8 dp gap and a 13 sp label for a
 * Row-based button. Every string comes from resources. The labels call Text with no style, so font
 * and colour come from the surrounding LocalTextStyle and LocalContentColor, such as those of a
 * text field's label slot.
 */
package com.alvivex.ui.components

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryFull
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alvivex.R
import com.alvivex.model.VehicleType
import com.alvivex.ui.theme.SubaruBlue
import com.alvivex.ui.theme.TextPrimary
import com.alvivex.ui.theme.TextSecondary

@Composable
fun settingsVehicleNameLabel() { Text(stringResource(R.string.settings_vehicle_name_label)) }

@Composable
private fun RowScope.SubaruBluetoothContent() {
    // Color(Long) reads primaryColorLong as a packed ARGB value, so changing that enum entry's
    // colour retints this icon. The second Bluetooth row below differs only in which VehicleType
    // entry it reads.
    Icon(Icons.Filled.Bluetooth, contentDescription = null, tint = Color(VehicleType.SUBARU.primaryColorLong))
    Spacer(Modifier.width(8.dp))
    Text(stringResource(R.string.settings_bt_select_paired), color = TextPrimary, fontSize = 13.sp)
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
    Text(stringResource(R.string.settings_bt_select_paired), color = TextPrimary, fontSize = 13.sp)
}

@Composable
fun settingsBtNoDevicesLabelCopy() { Text(stringResource(R.string.settings_bt_no_devices)) }

@Composable
fun settingsBtNameLabelCopy() { Text(stringResource(R.string.settings_bt_name_label)) }

@Composable
fun settingsBtMacLabelCopy() { Text(stringResource(R.string.settings_bt_mac_label)) }

@Composable
private fun RowScope.LocationPermissionContent() {
                // The two permission rows use fixed tints rather than a vehicle colour, so
                // they look the same for every vehicle type.
                Icon(Icons.Filled.LocationOn, contentDescription = null, tint = SubaruBlue)
                Spacer(Modifier.width(8.dp))
                Text(stringResource(R.string.settings_background_location), color = TextPrimary, fontSize = 13.sp)
}

@Composable
private fun RowScope.BatteryOptimizationContent() {
                Icon(Icons.Filled.BatteryFull, contentDescription = null, tint = Color(0xFFFBBF24))
                Spacer(Modifier.width(8.dp))
                Text(stringResource(R.string.settings_battery_optimization), color = TextPrimary, fontSize = 13.sp)
}

@Composable
private fun RowScope.SaveButtonContent() {
    // Only text, with no colour or size, so the enclosing button's content colour and text style
    // apply.
    Text(stringResource(R.string.settings_save))
}

/**
 * 설정 Bottom Sheet
 *
 * - Subaru / Talisman 차량별 표시 이름, BT 디바이스 이름, BT MAC 입력란
 * - 백그라운드 위치 권한 설정 이동 버튼
 * - 배터리 최적화 제외 유도 버튼
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsBottomSheet(
    // 차량별 BT 설정을 모두 받아 단일 저장 콜백으로 처리
    subaruDisplayName: String,
    subaruBtName: String,
    subaruBtMac: String,
    talismanDisplayName: String,
    talismanBtName: String,
    talismanBtMac: String,
    onSaveAllVehicleSettings: (
        subaruDisplayName: String,
        subaruBtName: String,
        subaruBtMac: String,
        talismanDisplayName: String,
        talismanBtName: String,
        talismanBtMac: String,
        motionEnabled: Boolean
    ) -> Unit,
    onDismiss: () -> Unit
) {
    // Used both for the Bluetooth lookups and for starting the settings screens from the buttons
    // below.
    val context = LocalContext.current

    // 내부 편집 상태: Subaru + Talisman 모든 BT 설정
    var subaruDisplayNameLocal by remember { mutableStateOf(subaruDisplayName) }
    // Each local copy is taken from its parameter only on first composition. Because remember has
    // no key, new argument values arriving while the sheet is shown do not overwrite edits in
    // progress.
    var subaruBtNameLocal by remember { mutableStateOf(subaruBtName) }
    var subaruBtMacLocal by remember { mutableStateOf(subaruBtMac) }
    var talismanDisplayNameLocal by remember { mutableStateOf(talismanDisplayName) }
    var talismanBtNameLocal by remember { mutableStateOf(talismanBtName) }
    var talismanBtMacLocal by remember { mutableStateOf(talismanBtMac) }

    // 페어링된 BT 디바이스 목록
    var pairedDevices by remember { mutableStateOf(getPairedBluetoothDevices(context)) }
    // The two menus have separate flags, so opening one never expands the other.
    var showSubaruDeviceMenu by remember { mutableStateOf(false) }
    var showTalismanDeviceMenu by remember { mutableStateOf(false) }

    // With skipPartiallyExpanded set, the sheet opens fully expanded instead of stopping at the
    // half-height state.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ) {
        // Padding is applied before verticalScroll, so the 24dp inset stays fixed while the
        // content scrolls inside it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 제목
            Text(
                text = stringResource(R.string.settings_title),
                color = TextPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )

            Spacer(Modifier.height(20.dp))

            // ── Subaru 차량 설정
            Text(
                text = stringResource(R.string.settings_subaru_header),
                color = Color(VehicleType.SUBARU.primaryColorLong),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )

            Spacer(Modifier.height(8.dp))

            // Subaru 표시 이름
            OutlinedTextField(
                value = subaruDisplayNameLocal,
                onValueChange = { subaruDisplayNameLocal = it },
                modifier = Modifier.fillMaxWidth(),
                label = { settingsVehicleNameLabel() }
            )

            Spacer(Modifier.height(8.dp))

            // 페어링된 디바이스 목록에서 Subaru BT 디바이스 이름 + MAC 선택
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.TopStart
            ) {
                // Pressing the button rereads the bonded devices before the menu opens, so devices
                // paired while the sheet was open appear in the list.
                OutlinedButton(
                    onClick = {
                        // 디바이스 목록 새로고침
                        pairedDevices = getPairedBluetoothDevices(context)
                        showSubaruDeviceMenu = true
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp)
                ) {
                    SubaruBluetoothContent()
                }
                DropdownMenu(
                    expanded = showSubaruDeviceMenu,
                    onDismissRequest = { showSubaruDeviceMenu = false }
                ) {
                    // Picking an entry replaces both the name and MAC fields at once. Either field
                    // can still be edited by hand afterwards.
                    pairedDevices.forEach { (name, mac) ->
                        DropdownMenuItem(
                            text = {
                                Column {
                                    Text(text = name, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                    Text(text = mac, fontSize = 12.sp, color = TextSecondary)
                                }
                            },
                            onClick = {
                                subaruBtNameLocal = name
                                subaruBtMacLocal = mac
                                showSubaruDeviceMenu = false
                            }
                        )
                    }
                    // With no bonded devices, this single item keeps the menu from opening empty.
                    // Tapping it only closes the menu.
                    if (pairedDevices.isEmpty()) {
                        DropdownMenuItem(
                            text = { settingsBtNoDevicesLabel() },
                            onClick = { showSubaruDeviceMenu = false }
                        )
                    }
                }
            }

            Spacer(Modifier.height(8.dp))

            // Subaru BT 디바이스 이름 / MAC 주소
            OutlinedTextField(
                value = subaruBtNameLocal,
                onValueChange = { subaruBtNameLocal = it },
                modifier = Modifier.fillMaxWidth(),
                label = { settingsBtNameLabel() }
            )

            Spacer(Modifier.height(8.dp))

            // The MAC text is passed on exactly as typed; nothing here checks its format.
            OutlinedTextField(
                value = subaruBtMacLocal,
                onValueChange = { subaruBtMacLocal = it },
                modifier = Modifier.fillMaxWidth(),
                label = { settingsBtMacLabel() }
            )

            Spacer(Modifier.height(20.dp))

            HorizontalDivider(
                color = TextSecondary.copy(alpha = 0.3f)
            )

            Spacer(Modifier.height(20.dp))

            // ── Talisman 차량 설정
            Text(
                text = stringResource(R.string.settings_talisman_header),
                color = Color(VehicleType.TALISMAN.primaryColorLong),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )

            Spacer(Modifier.height(8.dp))

            // Talisman 표시 이름
            OutlinedTextField(
                value = talismanDisplayNameLocal,
                onValueChange = { talismanDisplayNameLocal = it },
                modifier = Modifier.fillMaxWidth(),
                label = { settingsVehicleNameLabelCopy() }
            )

            Spacer(Modifier.height(8.dp))

            // 페어링된 디바이스 목록에서 Talisman BT 디바이스 이름 + MAC 선택
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.TopStart
            ) {
                // This refreshes the same shared list the Subaru menu uses.
                OutlinedButton(
                    onClick = {
                        // 디바이스 목록 새로고침
                        pairedDevices = getPairedBluetoothDevices(context)
                        showTalismanDeviceMenu = true
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp)
                ) {
                    TalismanBluetoothContent()
                }
                DropdownMenu(
                    expanded = showTalismanDeviceMenu,
                    onDismissRequest = { showTalismanDeviceMenu = false }
                ) {
                    // Choosing an entry here overwrites only the Talisman name and MAC. The Subaru
                    // fields are left unchanged.
                    pairedDevices.forEach { (name, mac) ->
                        DropdownMenuItem(
                            text = {
                                Column {
                                    Text(text = name, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                    Text(text = mac, fontSize = 12.sp, color = TextSecondary)
                                }
                            },
                            onClick = {
                                talismanBtNameLocal = name
                                talismanBtMacLocal = mac
                                showTalismanDeviceMenu = false
                            }
                        )
                    }
                    // This is the same empty-list placeholder as in the Subaru menu.
                    if (pairedDevices.isEmpty()) {
                        DropdownMenuItem(
                            text = { settingsBtNoDevicesLabelCopy() },
                            onClick = { showTalismanDeviceMenu = false }
                        )
                    }
                }
            }

            Spacer(Modifier.height(8.dp))

            // Talisman BT 디바이스 이름 / MAC 주소
            OutlinedTextField(
                value = talismanBtNameLocal,
                onValueChange = { talismanBtNameLocal = it },
                modifier = Modifier.fillMaxWidth(),
                label = { settingsBtNameLabelCopy() }
            )

            Spacer(Modifier.height(8.dp))

            OutlinedTextField(
                value = talismanBtMacLocal,
                onValueChange = { talismanBtMacLocal = it },
                modifier = Modifier.fillMaxWidth(),
                label = { settingsBtMacLabelCopy() }
            )

            Spacer(Modifier.height(20.dp))

            HorizontalDivider(
                color = TextSecondary.copy(alpha = 0.3f)
            )

            Spacer(Modifier.height(20.dp))

            // ── 백그라운드 위치 권한 가이드
            Text(
                text = stringResource(R.string.settings_background_location),
                color = SubaruBlue,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = stringResource(R.string.settings_background_location_desc),
                color = TextSecondary,
                fontSize = 12.sp
            )
            Spacer(Modifier.height(10.dp))
            // Any failure to open the screen is swallowed inside openLocationSettings, so the
            // button can silently do nothing.
            OutlinedButton(
                onClick = { openLocationSettings(context) },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp)
            ) {
                LocationPermissionContent()
            }

            Spacer(Modifier.height(20.dp))

            HorizontalDivider(
                color = TextSecondary.copy(alpha = 0.3f)
            )

            Spacer(Modifier.height(20.dp))

            // ── 배터리 최적화 제외
            Text(
                text = stringResource(R.string.settings_battery_optimization),
                color = Color(0xFFFBBF24),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = stringResource(R.string.settings_battery_optimization_desc),
                color = TextSecondary,
                fontSize = 12.sp
            )
            Spacer(Modifier.height(10.dp))
            // This first tries the app details screen and falls back to the battery optimization
            // list only if that launch throws.
            OutlinedButton(
                onClick = { openBatteryOptimizationSettings(context) },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp)
            ) {
                BatteryOptimizationContent()
            }

            Spacer(Modifier.height(20.dp))

            HorizontalDivider(
                color = TextSecondary.copy(alpha = 0.3f)
            )

            Spacer(Modifier.height(20.dp))

            // 단일 콜백으로 Subaru + Talisman BT 설정 일괄 저장
            Button(
                onClick = {
                    onSaveAllVehicleSettings(
                        subaruDisplayNameLocal,
                        subaruBtNameLocal,
                        subaruBtMacLocal,
                        talismanDisplayNameLocal,
                        talismanBtNameLocal,
                        talismanBtMacLocal,
                        false
                    )
                    onDismiss()
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                SaveButtonContent()
            }
        }
    }
}

/**
 * 앱 상세 설정 화면으로 이동 (위치 권한 설정용)
 */
private fun openLocationSettings(context: Context) {
    // Any exception from the launch, such as a missing activity, is caught and dropped, so the
    // user sees no error.
    runCatching {
        val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            // The package scheme points the details screen at this app itself.
            data = Uri.parse("package:${context.packageName}")
        }
        context.startActivity(intent)
    }
}

/**
 * 앱 상세 설정 화면으로 이동하고, 실패 시 배터리 최적화 설정 화면으로 이동
 */
private fun openBatteryOptimizationSettings(context: Context) {
    // The fallback in onFailure runs only if this first launch throws.
    runCatching {
        val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.parse("package:${context.packageName}")
        }
        context.startActivity(intent)
    }.onFailure {
        runCatching {
            // This intent carries no package data, so it opens the system-wide optimization list
            // and not this app's entry. Any failure here is also swallowed.
            val intent = Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            context.startActivity(intent)
        }
    }
}

/**
 * 페어링된 BT 디바이스 목록 반환 (BluetoothAdapter.getBondedDevices())
 * MAC 주소가 비어 있는 디바이스는 제외
 * 반환형: List<Pair<deviceName, macAddress>>
 */
private fun getPairedBluetoothDevices(context: Context): List<Pair<String, String>> {
    // The whole lookup is wrapped so that any exception, for example from missing Bluetooth
    // permission, yields an empty list instead of a crash.
    return runCatching {
        val btManager = context.getSystemService(Context.BLUETOOTH_SERVICE)
            as? BluetoothManager
        // If the system service is missing or is not a BluetoothManager, the static default
        // adapter is used. If that is also null, the result is an empty list.
        val adapter = btManager?.adapter ?: BluetoothAdapter.getDefaultAdapter()
        // The fallback label is resolved once, before the loop, and shared by every device whose
        // name cannot be read.
        val unknownFallback = context.getString(R.string.settings_bt_unknown_device)
        // 이름 조회 실패 시 알 수 없는 디바이스 이름 사용, 전체 실패 시 빈 목록
        adapter?.bondedDevices?.map { device ->
            val name = runCatching { device.name }.getOrNull() ?: unknownFallback
            // A null address becomes an empty string, so the filter below drops that device and
            // every returned entry has a non-empty MAC.
            name to (device.address ?: "")
        }?.filter { (_, mac) -> mac.isNotEmpty() } ?: emptyList()
    }.getOrElse { emptyList() }
}
