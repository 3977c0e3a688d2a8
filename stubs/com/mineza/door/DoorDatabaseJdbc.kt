// Stand-in for the runtime com.mineza.door, which this project builds on: only what the project calls.
package com.mineza.door

import com.mineza.door.room.RoomDatabase
import com.mineza.door.util.NodeIdAuthCache
import javax.sql.DataSource

interface DoorDatabaseJdbc {
    val doorJdbcSourceDatabase: RoomDatabase?
    val dataSource: DataSource
    val dbName: String
    val jdbcQueryTimeout: Int
    val dbVersion: Int
    val realNodeIdAuthCache: NodeIdAuthCache
    val realPrimaryKeyManager: DoorPrimaryKeyManager

    fun realPrimaryKeyManagerFactory(): DoorPrimaryKeyManager = DoorPrimaryKeyManager()
}

class DoorPrimaryKeyManager

/**
 * A database's metadata: the class named after the database with the suffix _DoorMetadata.
 */
abstract class DoorDatabaseMetadata {
    abstract val allTables: List<String>
}
