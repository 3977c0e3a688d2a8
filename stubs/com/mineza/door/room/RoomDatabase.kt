// Stand-in for the runtime com.mineza.door, which this project builds on: only what the project calls.
package com.mineza.door.room

import com.mineza.door.log.DoorLogger
import java.sql.Connection
import javax.sql.DataSource

abstract class RoomDatabase {
    abstract val invalidationTracker: InvalidationTracker

    abstract fun clearAllTables()

    abstract fun close()
}

interface RoomJdbcImpl {
    val jdbcImplHelper: RoomDatabaseJdbcImplHelper

    fun createAllTables(): List<String>
}

class InvalidationTracker(vararg val tables: String)

/**
 * Hands out the DataSource's connections for the database's statements, until it is closed.
 */
class RoomDatabaseJdbcImplHelper(
    private val dataSource: DataSource,
    db: RoomDatabase,
    dbUrl: String,
    private val dbName: String,
    logger: DoorLogger,
    val tables: List<String>,
    val invalidationTracker: InvalidationTracker,
    val dbType: Int,
) {
    @Volatile
    private var closed = false

    fun <R> useConnection(block: (Connection) -> R): R {
        check(!closed) { "Database $dbName is closed" }
        return dataSource.connection.use(block)
    }

    fun close() {
        closed = true
    }
}
