/*
 * Wraps ParkingDao for the rest of the app, passing reads and writes straight through. It adds
 * confirmRecord, which reads a vehicle's record and saves a copy marked confirmed.
 */
package com.alvivex.data

import com.alvivex.model.ParkingRecord
import com.alvivex.model.VehicleType
import kotlinx.coroutines.flow.Flow

class ParkingRepository(private val dao: ParkingDao) {

    val allRecords: Flow<List<ParkingRecord>> = dao.getAllRecords()

    fun getRecordForVehicle(type: VehicleType): Flow<ParkingRecord?> =
        dao.getRecordForVehicle(type)

    suspend fun getRecordForVehicleSync(type: VehicleType): ParkingRecord? =
        dao.getRecordForVehicleSync(type)

    suspend fun saveRecord(record: ParkingRecord) = dao.insertOrUpdate(record)

    suspend fun confirmRecord(type: VehicleType) {
        // If no record exists for the type, nothing is written.
        val record = dao.getRecordForVehicleSync(type) ?: return
        dao.insertOrUpdate(record.copy(isConfirmed = true))
    }

    suspend fun deleteRecord(type: VehicleType) = dao.deleteForVehicle(type)
}
