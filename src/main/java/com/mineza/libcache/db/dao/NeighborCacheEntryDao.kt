/*
 * Declares an empty NeighborCacheEntryDao and a JDBC subclass that keeps its database.
 */
package com.mineza.libcache.db.dao

import com.mineza.door.room.RoomDatabase

abstract class NeighborCacheEntryDao

class NeighborCacheEntryDao_JdbcImpl(val _db: RoomDatabase) : NeighborCacheEntryDao()
