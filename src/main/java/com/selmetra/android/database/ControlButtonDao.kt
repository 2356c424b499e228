/*
 * Room queries for stored control buttons. The reads are plain blocking calls, so callers must run
 * them off the main thread, while the writes are suspending.
 */
package com.selmetra.android.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.selmetra.android.data.ControlButton

@Dao
interface ControlButtonDao {
    @Query("select * from control_buttons")
    fun getAll(): List<ControlButton>

    /**
     * Returns null when no row has that position.
     */
    @Query("select * from control_buttons where position = :position")
    fun getAtPosition(position: Int): ControlButton?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(controlButton: ControlButton)

    /**
     * Changes only an existing row with the same primary key; insert with REPLACE overwrites
     * instead.
     */
    @Update suspend fun update(controlButton: ControlButton)

}
