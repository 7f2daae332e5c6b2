package com.mob.lee.fastair.db

import dao.RecordDao
import q0.w_2

/**
 * Kept abstract, so a concrete subclass must supply the RecordDao.
 */
abstract class AppDatabase : w_2() {
    abstract fun recordDao(): RecordDao
}
