/*
 * Provides one process-wide Room database of ControlButton rows. It is built on the first
 * getInstance call and reused afterwards, and controlButtonDao exposes its queries.
 */
package com.selmetra.android.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.selmetra.android.data.ControlButton

@Database(entities = [ControlButton::class], version = 2, exportSchema = false)
abstract class ControlButtonDatabase : RoomDatabase() {
    abstract fun controlButtonDao(): ControlButtonDao

    companion object {
        /**
         * Volatile makes a newly assigned instance visible to other threads at once.
         */
        @Volatile
        private var INSTANCE: ControlButtonDatabase? = null

        fun getInstance(context: Context): ControlButtonDatabase {
            synchronized(this) {
                var instance = INSTANCE
                if (instance == null) {
                    // Uses the application context so the singleton holds no Activity. With
                    // destructive fallback, a version change that has no migration drops all
                    // stored buttons.
                    instance = Room.databaseBuilder(
                        context.applicationContext,
                        ControlButtonDatabase::class.java, "control_buttons"
                    )
                        .fallbackToDestructiveMigration()
                        .build()
                    INSTANCE = instance
                }
                return instance
            }
        }
    }
}
