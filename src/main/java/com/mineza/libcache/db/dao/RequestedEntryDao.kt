/*
 * Declares an empty RequestedEntryDao and a JDBC subclass that keeps its database.
 */
package com.mineza.libcache.db.dao

import com.mineza.door.room.RoomDatabase

abstract class RequestedEntryDao

class RequestedEntryDao_JdbcImpl(val _db: RoomDatabase) : RequestedEntryDao()
