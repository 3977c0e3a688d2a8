/*
 * Exercises UstadCacheDb_JdbcImpl on SQLite files and on a PostgreSQL schema. It checks the DDL
 * from createAllTables, how the DAOs are wired, clearing, sharing of the auth cache along the
 * source chain, the metadata and close. Helpers build each database and run its DDL as one batch.
 * They read and write rows over connections taken straight from the data source. Every fill
 * follows createTables, and the PostgreSQL cases need a reachable server.
 */
package com.mineza.libcache.db

import com.mineza.door.ext.doorDatabaseMetadata
import com.mineza.door.ext.execSqlBatch
import com.mineza.door.log.DoorLogger
import com.mineza.door.room.RoomDatabase
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.ValueSource
import org.postgresql.ds.PGSimpleDataSource
import org.sqlite.SQLiteDataSource
import java.nio.file.Files
import java.nio.file.Path
import java.sql.SQLException

class UstadCacheDbJdbcImplTest {

    /**
     * JUnit fills this for each test method, and each sqliteDb call adds a new file here, so no
     * two databases share data.
     */
    @TempDir
    lateinit var tempDir: Path

    private val logger = object : DoorLogger {}

    /**
     * These are the same names, in the same order, as UstadCacheDb_DoorMetadata.allTables, because
     * the metadata test compares them in order.
     */
    private val tables = listOf("CacheEntry", "RequestedEntry", "RetentionLock", "NeighborCache",
            "NeighborCacheEntry", "NewCacheEntry")

    /**
     * source is the database this one derives from, so passing another sqliteDb builds a child.
     * dbType 1 is SQLite, and 3 gets no DDL.
     */
    private fun sqliteDb(source: RoomDatabase? = null, dbType: Int = 1): UstadCacheDb_JdbcImpl {
        val dataSource = SQLiteDataSource().apply { url = "jdbc:sqlite:${Files.createTempFile(tempDir, "cache", ".db")}" }
        return UstadCacheDb_JdbcImpl(source, dataSource, dataSource.url, "cache", 10, dbType, logger)
    }

    /** A database in an empty schema of its own on the server that USTADCACHE_TEST_PG_URL names. */
    private fun postgresDb(): UstadCacheDb_JdbcImpl {
        val url = System.getenv("USTADCACHE_TEST_PG_URL") ?: "jdbc:postgresql://localhost:5432/test?user=postgres"
        val dataSource = PGSimpleDataSource().apply { setURL(url) }
        dataSource.connection.use {
            // Dropping with CASCADE and then recreating removes tables left by an earlier call, so
            // createTables never meets existing tables.
            it.createStatement().execute("DROP SCHEMA IF EXISTS ustadcache_test CASCADE; CREATE SCHEMA ustadcache_test")
        }
        // This is set after the setup connection has closed, so connections opened later resolve
        // unqualified table names in the fresh schema.
        dataSource.currentSchema = "ustadcache_test"
        // With no source, this database is its own root, and 2 selects PostgreSQL.
        return UstadCacheDb_JdbcImpl(null, dataSource, url, "cache", 10, 2, logger)
    }

    private fun UstadCacheDb_JdbcImpl.createTables() = execSqlBatch(*createAllTables().toTypedArray())

    /**
     * Binds params to 1-based positions in order, on its own connection from dataSource rather
     * than through jdbcImplHelper.
     */
    private fun UstadCacheDb_JdbcImpl.update(sql: String, vararg params: Any) = dataSource.connection.use { con ->
        con.prepareStatement(sql).use { stmt ->
            params.forEachIndexed { i, param -> stmt.setObject(i + 1, param) }
            stmt.executeUpdate()
        }
    }

    /**
     * toList reads every row while the result set is still open, and each row holds its column
     * values in order.
     */
    private fun UstadCacheDb_JdbcImpl.rows(sql: String): List<List<Any?>> = dataSource.connection.use { con ->
        con.createStatement().executeQuery(sql).use { result ->
            generateSequence { if (result.next()) List(result.metaData.columnCount) { result.getObject(it + 1) } else null }.toList()
        }
    }

    /**
     * COUNT(*) comes back as a different numeric type on each engine, so the counts are compared
     * as text, and two rows give "2" on both.
     */
    private fun UstadCacheDb_JdbcImpl.counts() = tables.map { rows("SELECT COUNT(*) FROM $it")[0][0].toString() }

    /**
     * Adds one row to each table. Keys built from n keep fill(1) and fill(2) apart, values beyond
     * Int range probe 64-bit columns, and RequestedEntry and RetentionLock leave out their
     * sequence-backed columns.
     */
    private fun UstadCacheDb_JdbcImpl.fill(n: Long) {
        update("INSERT INTO CacheEntry VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", "key$n", "http://host/$n", "OK",
                200, 0, 1, 5_000_000_000L + n, n, "sha", "", "file:/$n", 6_000_000_000L, n)
        update("INSERT INTO RequestedEntry (requestSha256, requestedKey, batchId) VALUES (?, ?, ?)", "sha", "key$n", 1)
        update("INSERT INTO RetentionLock (lockKey, lockRemark) VALUES (?, ?)", "key$n", "remark")
        update("INSERT INTO NeighborCache VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", n, "device", "host", 1, 2,
                5_000_000_000L, 3, 5_000_000_000L, 0)
        update("INSERT INTO NeighborCacheEntry VALUES (?, ?)", n, 7_000_000_000L)
        update("INSERT INTO NewCacheEntry VALUES (?, ?)", "key$n", "http://host/$n")
    }

    @Test
    fun createAllTables_onSqlite_createsSchemaOnceOnly() {
        val db = sqliteDb()
        db.createTables()
        assertEquals((tables + "_doorwayinfo").sorted(),
                db.rows("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' ORDER BY name").map { it[0] })
        // sql IS NOT NULL leaves out the indexes that SQLite creates for keys, so only the
        // declared indexes are counted.
        assertEquals(listOf("idx_lastAccessed", "idx_lockKey"),
                db.rows("SELECT name FROM sqlite_master WHERE type = 'index' AND sql IS NOT NULL ORDER BY name").map { it[0] })
        assertEquals(listOf(listOf(db.dbVersion, "")), db.rows("SELECT * FROM _doorwayinfo"))
        // The DDL does not tolerate an existing _doorwayinfo, so a second run must fail with an
        // error naming that table.
        val e = assertThrows<SQLException> { db.createTables() }
        assertTrue("_doorwayinfo" in e.message!!, e.message)
    }

    @Test
    fun createAllTables_onPostgres_usesBigintAndSerialColumns() {
        val db = postgresDb()
        db.createTables()
        db.fill(1)
        // For n = 1, lastAccessed is 5_000_000_001, which is past Int range, so reading it back as
        // a Long shows a 64-bit column.
        assertEquals(listOf(listOf(5_000_000_001L, 1L, 6_000_000_000L, 1L)),
                db.rows("SELECT lastAccessed, lastValidated, storageSize, uncompressedSize FROM CacheEntry"))
        // Unquoted names fold to lower case, and the sequence-backed column is integer in
        // RequestedEntry and bigint in RetentionLock.
        assertEquals(listOf(listOf("requestedentry", "integer"), listOf("retentionlock", "bigint")), db.rows(
                "SELECT table_name, data_type FROM information_schema.columns WHERE table_schema = current_schema()" +
                " AND column_default LIKE 'nextval%' ORDER BY table_name"))
    }

    @Test
    fun createAllTables_otherDbType_givesNoStatement() {
        assertEquals(emptyList<String>(), sqliteDb(dbType = 3).createAllTables())
    }

    @Test
    fun daos_areBuiltOnceForThisDatabase() {
        val db = sqliteDb()
        val impls = listOf(db._CacheEntryDao, db._RequestedEntryDao, db._RetentionLockDao, db._NeighborCacheDao,
                db._NeighborCacheEntryDao, db._NewCacheEntryDao)
        // The DAO classes keep default equality, so this checks that each property returns the
        // very impl held in its underscore field.
        assertEquals(impls, listOf(db.cacheEntryDao, db.requestedEntryDao, db.retentionLockDao, db.neighborCacheDao,
                db.neighborCacheEntryDao, db.newCacheEntryDao))
        assertEquals(List(6) { db }, listOf(db._CacheEntryDao._db, db._RequestedEntryDao._db, db._RetentionLockDao._db,
                db._NeighborCacheDao._db, db._NeighborCacheEntryDao._db, db._NewCacheEntryDao._db))
    }

    @ParameterizedTest
    @ValueSource(ints = [1, 2])
    fun clearAllTables_emptiesDataTablesAndKeepsVersion(dbType: Int) {
        val db = if (dbType == 1) sqliteDb() else postgresDb()
        db.createTables()
        db.fill(1)
        db.fill(2)
        assertEquals(List(6) { "2" }, db.counts())
        db.clearAllTables()
        assertEquals(List(6) { "0" }, db.counts())
        // Clearing leaves _doorwayinfo alone, and the hard-coded 15 must match the dbVersion
        // written at creation.
        assertEquals(listOf(listOf(15, "")), db.rows("SELECT * FROM _doorwayinfo"))
    }

    @Test
    fun nodeIdAuthCache_isSharedFromRootDatabase() {
        val root = sqliteDb()
        val child = sqliteDb(root)
        // A grandchild built from child still shares root's cache, so sharing follows the whole
        // source chain.
        assertSame(root.realNodeIdAuthCache, sqliteDb(child).realNodeIdAuthCache)
        assertSame(root.realNodeIdAuthCache, child.realNodeIdAuthCache)
        assertNotSame(root.realNodeIdAuthCache, sqliteDb().realNodeIdAuthCache)
        assertSame(root.realPrimaryKeyManager, root.realPrimaryKeyManager)
    }

    @Test
    fun metadataTables_goToHelperAndInvalidationTracker() {
        val db = sqliteDb()
        // The lookup walks up the superclasses to the first class with a _DoorMetadata class, and
        // that class must list the tables in this order.
        assertEquals(tables, UstadCacheDb_JdbcImpl::class.doorDatabaseMetadata().allTables)
        assertEquals(tables, db.jdbcImplHelper.tables)
        assertEquals(tables, db.invalidationTracker.tables.toList())
        assertSame(db.jdbcImplHelper.invalidationTracker, db.invalidationTracker)
        assertEquals(1, db.jdbcImplHelper.dbType)
    }

    @Test
    fun close_refusesLaterStatements() {
        val db = sqliteDb()
        db.createTables()
        db.close()
        // createTables ran first, so the failure comes from close and not from missing tables.
        assertThrows<IllegalStateException> { db.clearAllTables() }
    }
}
