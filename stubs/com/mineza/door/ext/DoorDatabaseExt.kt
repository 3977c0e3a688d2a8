// Stand-in for the runtime com.mineza.door, which this project builds on: only what the project calls.
package com.mineza.door.ext

import com.mineza.door.DoorDatabaseJdbc
import com.mineza.door.DoorDatabaseMetadata
import com.mineza.door.room.RoomDatabase
import com.mineza.door.room.RoomJdbcImpl
import com.mineza.door.util.NodeIdAuthCache
import java.util.LinkedList
import kotlin.reflect.KClass

/**
 * Finds the metadata of this database class or of the nearest superclass that has one.
 */
fun KClass<*>.doorDatabaseMetadata(): DoorDatabaseMetadata =
    generateSequence<Class<*>>(java) { it.superclass }.firstNotNullOf {
        runCatching { Class.forName("${it.name}_DoorMetadata", true, it.classLoader) }.getOrNull()
    }.getDeclaredConstructor().newInstance() as DoorDatabaseMetadata

val RoomDatabase.rootDatabase: RoomDatabase
    get() = (this as DoorDatabaseJdbc).doorJdbcSourceDatabase?.rootDatabase ?: this

val RoomDatabase.nodeIdAuthCache: NodeIdAuthCache
    get() = (this as DoorDatabaseJdbc).realNodeIdAuthCache

fun RoomDatabase.execSqlBatch(vararg sql: String) {
    (this as RoomJdbcImpl).jdbcImplHelper.useConnection { connection ->
        connection.createStatement().use { stmt ->
            stmt.queryTimeout = (this as DoorDatabaseJdbc).jdbcQueryTimeout
            sql.forEach { stmt.addBatch(it) }
            stmt.executeBatch()
        }
    }
}

fun <T> mutableLinkedListOf(): MutableList<T> = LinkedList()
