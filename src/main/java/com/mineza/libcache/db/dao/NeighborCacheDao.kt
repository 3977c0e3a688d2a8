/*
 * Declares an empty NeighborCacheDao and a JDBC subclass that keeps its database.
 */
package com.mineza.libcache.db.dao

import com.mineza.door.room.RoomDatabase

abstract class NeighborCacheDao

class NeighborCacheDao_JdbcImpl(val _db: RoomDatabase) : NeighborCacheDao()
