/*
 * Implements AppDatabase for Room by creating and dropping the parking_records table and checking
 * on open that the existing table matches the ParkingRecord schema. It also sets up the
 * invalidation tracker that lets the DAO's Flows re-query after writes. When Room opens the
 * database it calls createOpenDelegate: createAllTables runs on a fresh file, the schema is
 * validated, and onOpen then starts change tracking. The DAO is built lazily and shared through
 * parkingDao.
 */
package com.alvivex.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("ClassName", "RedundantVisibilityModifier", "RemoveRedundantBackticks", "PrivatePropertyName")
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Built once on the first parkingDao call and then reused, so every caller shares one
   * ParkingDao_Impl bound to this database.
   */
  private val _parkingDao: Lazy<ParkingDao> = lazy {
    ParkingDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 1 must match the @Database version. The first hash is the same one written to
    // room_master_table below, and Room compares it against the stored value when opening.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "3f68d57162757d76949650a129b685f0", "801ce9a6beabdbb9e641f7f728ca8271") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // vehicleType is the primary key, so the table holds at most one record per vehicle type.
        // Boolean isConfirmed is stored as INTEGER, and address is the only nullable column.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `parking_records` (`vehicleType` TEXT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `address` TEXT, `timestamp` INTEGER NOT NULL, `isConfirmed` INTEGER NOT NULL, PRIMARY KEY(`vehicleType`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '3f68d57162757d76949650a129b685f0')")
      }

      // Runs under the destructive fallback set in AppDatabase, after which createAllTables
      // rebuilds the table empty.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `parking_records`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Starts the invalidation tracker on each open so that writes to parking_records notify
        // the Flow queries.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected table description column by column, reads the actual one from the
      // database and compares the two. Any difference fails validation with a message showing both
      // versions.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsParkingRecords: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The arguments are name, SQL type, not-null and primary-key position. Only vehicleType
        // has a nonzero position, 1, and no column has a default.
        _columnsParkingRecords.put("vehicleType", TableInfo.Column("vehicleType", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsParkingRecords.put("latitude", TableInfo.Column("latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsParkingRecords.put("longitude", TableInfo.Column("longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsParkingRecords.put("address", TableInfo.Column("address", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsParkingRecords.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsParkingRecords.put("isConfirmed", TableInfo.Column("isConfirmed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysParkingRecords: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesParkingRecords: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoParkingRecords: TableInfo = TableInfo("parking_records", _columnsParkingRecords, _foreignKeysParkingRecords, _indicesParkingRecords)
        val _existingParkingRecords: TableInfo = read(connection, "parking_records")
        if (!_infoParkingRecords.equals(_existingParkingRecords)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |parking_records(com.alvivex.model.ParkingRecord).
              | Expected:
              |""".trimMargin() + _infoParkingRecords + """
              |
              | Found:
              |""".trimMargin() + _existingParkingRecords)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // Only parking_records is tracked, with no shadow tables or views.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "parking_records")
  }

  public override fun clearAllTables() {
    super.performClear(false, "parking_records")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // ParkingDao_Impl reports no converters for Room to supply, because it builds its own
    // VehicleTypeConverter.
    _typeConvertersMap.put(ParkingDao::class, ParkingDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * No auto-migrations are declared, so version changes go through the destructive fallback.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun parkingDao(): ParkingDao = _parkingDao.value
}
