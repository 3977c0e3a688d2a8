package com.mineza.libcache.db

import com.mineza.door.DoorDatabaseMetadata

/**
 * The tables of UstadCacheDb: those that createAllTables creates and clearAllTables empties.
 */
class UstadCacheDb_DoorMetadata : DoorDatabaseMetadata() {
    override val allTables: List<String> = listOf("CacheEntry", "RequestedEntry", "RetentionLock",
            "NeighborCache", "NeighborCacheEntry", "NewCacheEntry")
}
