/*
 * Declares the cache database as a RoomDatabase whose only members are six abstract DAO
 * properties, one for each of the six tables that UstadCacheDb_DoorMetadata lists. An implementing
 * subclass has to supply every one of those DAOs.
 */
package com.mineza.libcache.db

import com.mineza.door.room.RoomDatabase
import com.mineza.libcache.db.dao.CacheEntryDao
import com.mineza.libcache.db.dao.NeighborCacheDao
import com.mineza.libcache.db.dao.NeighborCacheEntryDao
import com.mineza.libcache.db.dao.NewCacheEntryDao
import com.mineza.libcache.db.dao.RequestedEntryDao
import com.mineza.libcache.db.dao.RetentionLockDao

abstract class UstadCacheDb : RoomDatabase() {

    abstract val cacheEntryDao: CacheEntryDao

    abstract val requestedEntryDao: RequestedEntryDao

    abstract val retentionLockDao: RetentionLockDao

    abstract val neighborCacheDao: NeighborCacheDao

    abstract val neighborCacheEntryDao: NeighborCacheEntryDao

    abstract val newCacheEntryDao: NewCacheEntryDao
}
