/*
 * Declares an empty RetentionLockDao and a JDBC subclass that keeps its database.
 */
package com.mineza.libcache.db.dao

import com.mineza.door.room.RoomDatabase

abstract class RetentionLockDao

class RetentionLockDao_JdbcImpl(val _db: RoomDatabase) : RetentionLockDao()
