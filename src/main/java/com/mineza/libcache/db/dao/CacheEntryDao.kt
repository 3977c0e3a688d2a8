/*
 * Declares an empty CacheEntryDao and a JDBC subclass that keeps its database.
 */
package com.mineza.libcache.db.dao

import com.mineza.door.room.RoomDatabase

abstract class CacheEntryDao

class CacheEntryDao_JdbcImpl(val _db: RoomDatabase) : CacheEntryDao()
