/*
 * Declares the Room queries on parking_records: saving with replace-on-conflict, observable reads
 * of all records or of one vehicle's record, a one-shot read, and a delete by vehicle type.
 */
package com.alvivex.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.alvivex.model.ParkingRecord
import com.alvivex.model.VehicleType
import kotlinx.coroutines.flow.Flow

@Dao
interface ParkingDao {
    /**
     * Because vehicleType is the primary key, saving a record for a type that is already stored
     * overwrites the old row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrUpdate(record: ParkingRecord)

    @Query("SELECT * FROM parking_records")
    fun getAllRecords(): Flow<List<ParkingRecord>>

    @Query("SELECT * FROM parking_records WHERE vehicleType = :type LIMIT 1")
    fun getRecordForVehicle(type: VehicleType): Flow<ParkingRecord?>

    @Query("SELECT * FROM parking_records WHERE vehicleType = :type LIMIT 1")
    suspend fun getRecordForVehicleSync(type: VehicleType): ParkingRecord?

    @Query("DELETE FROM parking_records WHERE vehicleType = :type")
    suspend fun deleteForVehicle(type: VehicleType)
}
