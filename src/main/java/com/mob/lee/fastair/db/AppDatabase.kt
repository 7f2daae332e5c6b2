/*
 * Room database base type that exposes the record DAO to callers.
 */
package com.mob.lee.fastair.db

import dao.RecordDao
import androidx.room.RoomDatabase

abstract class AppDatabase : RoomDatabase() {
    abstract fun recordDao(): RecordDao
}
