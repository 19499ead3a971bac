/*
 * Provides the single shared Room database that holds the parking_records table and exposes its
 * DAO. getDatabase builds it from the application context on first use and stores it in INSTANCE,
 * so later calls return the same object.
 */
package com.alvivex.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.alvivex.model.ParkingRecord

@Database(entities = [ParkingRecord::class], version = 1, exportSchema = false)
@TypeConverters(VehicleTypeConverter::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun parkingDao(): ParkingDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "alvivex_database"
                )
                .fallbackToDestructiveMigration()
                .build().also { INSTANCE = it }
            }
        }
    }
}
