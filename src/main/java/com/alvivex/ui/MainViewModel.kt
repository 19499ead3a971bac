/*
 * Combines the stored parking records for both vehicles, the latest device location, the vehicle
 * marked as driving and six vehicle preference strings into one UiState stream for the screen. The
 * location is held here and fed in through updateCurrentLocation, which lets manualParkVehicle
 * save a confirmed record at that spot. Settings are written to the preference manager, whose
 * flows then feed back into uiState.
 */
package com.alvivex.ui

import android.app.Application
import android.location.Location
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alvivex.data.AppDatabase
import com.alvivex.data.ParkingRepository
import com.alvivex.data.PreferenceManager
import com.alvivex.fusion.GeocodingHelper
import com.alvivex.fusion.ParkingStateMachine
import com.alvivex.model.ParkingRecord
import com.alvivex.model.VehicleType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository: ParkingRepository = ParkingRepository(AppDatabase.getDatabase(application).parkingDao())
    private val prefManager = PreferenceManager(application)
    /**
     * Stays null until the first updateCurrentLocation call, and manual parking does nothing while
     * it is null.
     */
    private val _currentLocation = MutableStateFlow<Location?>(null)
    
    val currentLocation: StateFlow<Location?> = _currentLocation.asStateFlow()

    /**
     * With ten sources, combine passes the values as an array whose indices follow the order of
     * the flows listed, so adding or reordering a source means changing the matching index and
     * cast below. It emits only after every source has produced a value, and until then uiState
     * holds the default UiState(). WhileSubscribed(5000) keeps the upstream collection alive for
     * five seconds after the last subscriber leaves, so a brief gap does not restart it.
     */
    val uiState: StateFlow<UiState> = combine(
        repository.getRecordForVehicle(VehicleType.SUBARU),
        repository.getRecordForVehicle(VehicleType.TALISMAN),
        _currentLocation,
        ParkingStateMachine.activeDrivingVehicle,
        prefManager.subaruDisplayName,
        prefManager.subaruBtName,
        prefManager.subaruBtMac,
        prefManager.talismanDisplayName,
        prefManager.talismanBtName,
        prefManager.talismanBtMac
    ) { args: Array<Any?> ->
        UiState(
            subaruRecord = args[0] as ParkingRecord?,
            talismanRecord = args[1] as ParkingRecord?,
            currentLocation = args[2] as Location?,
            activeDrivingVehicle = args[3] as VehicleType?,
            subaruDisplayName = args[4] as String,
            subaruBtName = args[5] as String,
            subaruBtMac = args[6] as String,
            talismanDisplayName = args[7] as String,
            talismanBtName = args[8] as String,
            talismanBtMac = args[9] as String
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = UiState()
    )

    fun updateCurrentLocation(location: Location) {
        _currentLocation.value = location
    }

    fun manualParkVehicle(type: VehicleType) {
        // The location is read once here, so a later update does not change the coordinates of
        // this record.
        val loc = _currentLocation.value ?: return
        viewModelScope.launch {
            val address = GeocodingHelper.getAddressFromCoordinates(getApplication(), loc.latitude, loc.longitude)
            // The address is looked up first and stored with the record, and records made here are
            // saved already confirmed.
            repository.saveRecord(
                ParkingRecord(
                    vehicleType = type,
                    latitude = loc.latitude,
                    longitude = loc.longitude,
                    address = address,
                    timestamp = System.currentTimeMillis(),
                    isConfirmed = true
                )
            )
        }
    }

    fun saveAllVehicleSettings(
        subaruDisplayName: String, subaruBtName: String, subaruBtMac: String,
        talismanDisplayName: String, talismanBtName: String, talismanBtMac: String,
        motionEnabled: Boolean
    ) {
        // Both writes run in one coroutine, Subaru first and then Talisman.
        viewModelScope.launch {
            prefManager.saveSubaruConfig(subaruDisplayName, subaruBtName, subaruBtMac)
            prefManager.saveTalismanConfig(talismanDisplayName, talismanBtName, talismanBtMac)
        }
    }
}
