/*
 * Runs the ParkingDao queries against SQLite through Room. Each method converts VehicleType to its
 * stored text with VehicleTypeConverter, prepares a statement, binds parameters and reads rows
 * back into ParkingRecord objects, closing the statement in a finally block. Writes go through
 * performSuspending inside a transaction, and the one-shot read runs read-only. The two Flow
 * queries use createFlow, which re-runs the query each time the invalidation tracker reports a
 * change to parking_records.
 */
package com.alvivex.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.alvivex.model.ParkingRecord
import com.alvivex.model.VehicleType
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("ClassName", "RedundantVisibilityModifier", "RemoveRedundantBackticks", "PrivatePropertyName")
public class ParkingDao_Impl(
  __db: RoomDatabase,
) : ParkingDao {
  private val __db: RoomDatabase

  /**
   * Created here rather than supplied by Room, which is why getRequiredConverters returns an empty
   * list.
   */
  private val __vehicleTypeConverter: VehicleTypeConverter = VehicleTypeConverter()

  private val __insertAdapterOfParkingRecord: EntityInsertAdapter<ParkingRecord>

  init {
    this.__db = __db
    // The adapter holds the INSERT OR REPLACE statement and the bind order. Positions in bind must
    // match the column list in createQuery.
    this.__insertAdapterOfParkingRecord = object : EntityInsertAdapter<ParkingRecord>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `parking_records` (`vehicleType`,`latitude`,`longitude`,`address`,`timestamp`,`isConfirmed`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ParkingRecord) {
        // Parameter indices start at 1. vehicleType is bound as the converter's text, the same
        // form used in every WHERE clause below.
        statement.bindText(1, __vehicleTypeConverter.fromVehicleType(entity.vehicleType))
        statement.bindDouble(2, entity.latitude)
        statement.bindDouble(3, entity.longitude)
        val _tmpAddress: String? = entity.address
        // A null address is bound as SQL NULL, which the nullable address column accepts.
        if (_tmpAddress == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpAddress)
        }
        statement.bindLong(5, entity.timestamp)
        // SQLite has no boolean type, so true is stored as 1 and false as 0.
        val _tmp: Int = if (entity.isConfirmed) 1 else 0
        statement.bindLong(6, _tmp.toLong())
      }
    }
  }

  /**
   * The arguments mark this as a write that runs inside a transaction. With REPLACE, a record for
   * an existing vehicle type replaces the stored row instead of failing.
   */
  public override suspend fun insertOrUpdate(record: ParkingRecord): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfParkingRecord.insert(_connection, record)
  }

  public override fun getAllRecords(): Flow<List<ParkingRecord>> {
    val _sql: String = "SELECT * FROM parking_records"
    // The table list tells Room which changes should trigger a fresh run of this block and a new
    // emission.
    return createFlow(__db, false, arrayOf("parking_records")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the statement even if reading a row or converting a value throws.
      try {
        // Columns are looked up by name, so the read does not depend on column order. A missing
        // column throws.
        val _columnIndexOfVehicleType: Int = getColumnIndexOrThrow(_stmt, "vehicleType")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsConfirmed: Int = getColumnIndexOrThrow(_stmt, "isConfirmed")
        val _result: MutableList<ParkingRecord> = mutableListOf()
        // Each step advances to the next row, so an empty table yields an empty list.
        while (_stmt.step()) {
          val _item: ParkingRecord
          val _tmpVehicleType: VehicleType
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfVehicleType)
          // The stored text is turned back into a VehicleType, reversing the binding done in
          // insertOrUpdate.
          _tmpVehicleType = __vehicleTypeConverter.toVehicleType(_tmp)
          val _tmpLatitude: Double
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          val _tmpLongitude: Double
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          val _tmpAddress: String?
          if (_stmt.isNull(_columnIndexOfAddress)) {
            _tmpAddress = null
          } else {
            _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          }
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpIsConfirmed: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsConfirmed).toInt()
          // Any nonzero value reads as true, so a stored 1 becomes true and 0 becomes false.
          _tmpIsConfirmed = _tmp_1 != 0
          _item = ParkingRecord(_tmpVehicleType, _tmpLatitude, _tmpLongitude, _tmpAddress, _tmpTimestamp,
              _tmpIsConfirmed)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getRecordForVehicle(type: VehicleType): Flow<ParkingRecord?> {
    val _sql: String = "SELECT * FROM parking_records WHERE vehicleType = ? LIMIT 1"
    return createFlow(__db, false, arrayOf("parking_records")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The single parameter fills the ? in the WHERE clause.
        _stmt.bindText(_argIndex, __vehicleTypeConverter.fromVehicleType(type))
        val _columnIndexOfVehicleType: Int = getColumnIndexOrThrow(_stmt, "vehicleType")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsConfirmed: Int = getColumnIndexOrThrow(_stmt, "isConfirmed")
        val _result: ParkingRecord?
        if (_stmt.step()) {
          val _tmpVehicleType: VehicleType
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfVehicleType)
          _tmpVehicleType = __vehicleTypeConverter.toVehicleType(_tmp)
          val _tmpLatitude: Double
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          val _tmpLongitude: Double
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          val _tmpAddress: String?
          if (_stmt.isNull(_columnIndexOfAddress)) {
            _tmpAddress = null
          } else {
            _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          }
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpIsConfirmed: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsConfirmed).toInt()
          _tmpIsConfirmed = _tmp_1 != 0
          _result = ParkingRecord(_tmpVehicleType, _tmpLatitude, _tmpLongitude, _tmpAddress, _tmpTimestamp,
              _tmpIsConfirmed)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Unlike getRecordForVehicle, this reads once and returns. The arguments mark it read-only and
   * outside a transaction.
   */
  public override suspend fun getRecordForVehicleSync(type: VehicleType): ParkingRecord? {
    val _sql: String = "SELECT * FROM parking_records WHERE vehicleType = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __vehicleTypeConverter.fromVehicleType(type))
        val _columnIndexOfVehicleType: Int = getColumnIndexOrThrow(_stmt, "vehicleType")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsConfirmed: Int = getColumnIndexOrThrow(_stmt, "isConfirmed")
        val _result: ParkingRecord?
        if (_stmt.step()) {
          val _tmpVehicleType: VehicleType
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfVehicleType)
          _tmpVehicleType = __vehicleTypeConverter.toVehicleType(_tmp)
          val _tmpLatitude: Double
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          val _tmpLongitude: Double
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          val _tmpAddress: String?
          if (_stmt.isNull(_columnIndexOfAddress)) {
            _tmpAddress = null
          } else {
            _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          }
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpIsConfirmed: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsConfirmed).toInt()
          _tmpIsConfirmed = _tmp_1 != 0
          _result = ParkingRecord(_tmpVehicleType, _tmpLatitude, _tmpLongitude, _tmpAddress, _tmpTimestamp,
              _tmpIsConfirmed)
        } else {
          // Null is returned when the step finds no row for the type.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs as a write inside a transaction. If no row matches the type, nothing is deleted and no
   * error is raised.
   */
  public override suspend fun deleteForVehicle(type: VehicleType): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM parking_records WHERE vehicleType = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, __vehicleTypeConverter.fromVehicleType(type))
      // A single step executes the DELETE, which returns no rows to read.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
