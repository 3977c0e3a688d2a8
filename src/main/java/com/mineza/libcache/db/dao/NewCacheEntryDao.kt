/*
 * Declares an empty NewCacheEntryDao and a JDBC subclass that keeps its database.
 */
package com.mineza.libcache.db.dao

import com.mineza.door.room.RoomDatabase

abstract class NewCacheEntryDao

class NewCacheEntryDao_JdbcImpl(val _db: RoomDatabase) : NewCacheEntryDao()
