/*
 * Implements the cache database over JDBC. A RoomDatabaseJdbcImplHelper is built once from the
 * given DataSource and this class's table metadata, and it owns the invalidation tracker and the
 * database type. The DAO implementations are created lazily, each with this database as its
 * argument, and are exposed through the abstract DAO properties. createAllTables only returns the
 * DDL for SQLite or PostgreSQL without running it, clearAllTables empties every table in one
 * batch, and close hands off to the helper.
 */
package com.mineza.libcache.db

import com.mineza.door.DoorDatabaseJdbc
import com.mineza.door.DoorPrimaryKeyManager
import com.mineza.door.ext.doorDatabaseMetadata
import com.mineza.door.ext.execSqlBatch
import com.mineza.door.ext.nodeIdAuthCache
import com.mineza.door.ext.rootDatabase
import com.mineza.door.ext.mutableLinkedListOf
import com.mineza.door.log.DoorLogger
import com.mineza.door.room.InvalidationTracker
import com.mineza.door.room.RoomDatabase
import com.mineza.door.room.RoomDatabaseJdbcImplHelper
import com.mineza.door.room.RoomJdbcImpl
import com.mineza.door.util.NodeIdAuthCache
import com.mineza.libcache.db.dao.CacheEntryDao
import com.mineza.libcache.db.dao.CacheEntryDao_JdbcImpl
import com.mineza.libcache.db.dao.NeighborCacheDao
import com.mineza.libcache.db.dao.NeighborCacheDao_JdbcImpl
import com.mineza.libcache.db.dao.NeighborCacheEntryDao
import com.mineza.libcache.db.dao.NeighborCacheEntryDao_JdbcImpl
import com.mineza.libcache.db.dao.NewCacheEntryDao
import com.mineza.libcache.db.dao.NewCacheEntryDao_JdbcImpl
import com.mineza.libcache.db.dao.RequestedEntryDao
import com.mineza.libcache.db.dao.RequestedEntryDao_JdbcImpl
import com.mineza.libcache.db.dao.RetentionLockDao
import com.mineza.libcache.db.dao.RetentionLockDao_JdbcImpl

import javax.sql.DataSource

class UstadCacheDb_JdbcImpl(
  override val doorJdbcSourceDatabase: RoomDatabase?,
  override val dataSource: DataSource,
  dbUrl: String,
  override val dbName: String,
  override val jdbcQueryTimeout: Int,
  jdbcDbType: Int,
  logger: DoorLogger
) : UstadCacheDb(), DoorDatabaseJdbc, RoomJdbcImpl {

    /**
     * Must stay equal to the version row that createAllTables inserts into _doorwayinfo in both
     * the SQLite and PostgreSQL branches.
     */
    override val dbVersion: Int = 15

    /**
     * The table list and the InvalidationTracker are both taken from
     * doorDatabaseMetadata().allTables, so the tracker watches exactly the tables the helper knows
     * about. jdbcDbType is stored here and read back later as jdbcImplHelper.dbType to choose the
     * DDL dialect.
     */
    override val jdbcImplHelper: RoomDatabaseJdbcImplHelper =
            RoomDatabaseJdbcImplHelper(dataSource, this, dbUrl,
                    dbName, logger, this::class.doorDatabaseMetadata().allTables, InvalidationTracker(*this::class.doorDatabaseMetadata().allTables.toTypedArray()), jdbcDbType,)

    /**
     * Only the root database builds its own NodeIdAuthCache, and any other instance reuses the
     * root's, so one cache is shared across them. It is lazy, so rootDatabase is only resolved on
     * first access.
     */
    override val realNodeIdAuthCache: NodeIdAuthCache by lazy {
        if(this == rootDatabase) {
            NodeIdAuthCache(this)
        }else {
            rootDatabase.nodeIdAuthCache
        }
    }

    /**
     * Created on first access by realPrimaryKeyManagerFactory and reused after that.
     */
    override val realPrimaryKeyManager: DoorPrimaryKeyManager by lazy {
        realPrimaryKeyManagerFactory()
    }

    /**
     * Returns the tracker the helper was built with at construction, not a new one.
     */
    override val invalidationTracker: InvalidationTracker
        get() = jdbcImplHelper.invalidationTracker


    /**
     * Each DAO follows the same pattern: a lazy backing field builds the JDBC implementation
     * around this database once, on first use, and the overriding property below returns that same
     * instance every time.
     */
    val _CacheEntryDao: CacheEntryDao_JdbcImpl by lazy {
            CacheEntryDao_JdbcImpl(this)
    }

    override val cacheEntryDao: CacheEntryDao
        get() = _CacheEntryDao

    val _RequestedEntryDao: RequestedEntryDao_JdbcImpl by lazy {
            RequestedEntryDao_JdbcImpl(this)
    }

    override val requestedEntryDao: RequestedEntryDao
        get() = _RequestedEntryDao

    val _RetentionLockDao: RetentionLockDao_JdbcImpl by lazy {
            RetentionLockDao_JdbcImpl(this)
    }

    override val retentionLockDao: RetentionLockDao
        get() = _RetentionLockDao

    val _NeighborCacheDao: NeighborCacheDao_JdbcImpl by lazy {
            NeighborCacheDao_JdbcImpl(this)
    }

    override val neighborCacheDao: NeighborCacheDao
        get() = _NeighborCacheDao

    val _NeighborCacheEntryDao: NeighborCacheEntryDao_JdbcImpl by lazy {
            NeighborCacheEntryDao_JdbcImpl(this)
    }

    override val neighborCacheEntryDao: NeighborCacheEntryDao
        get() = _NeighborCacheEntryDao

    val _NewCacheEntryDao: NewCacheEntryDao_JdbcImpl by lazy {
            NewCacheEntryDao_JdbcImpl(this)
    }

    override val newCacheEntryDao: NewCacheEntryDao
        get() = _NewCacheEntryDao


    /**
     * Picks the dialect from jdbcImplHelper.dbType. Any value other than 1 or 2 matches neither
     * branch, so the list comes back empty.
     */
    override fun createAllTables(): List<String> {
        val stmtList = mutableLinkedListOf<String>()
        // 1: SQLite, 2: PostgreSQL
        when(jdbcImplHelper.dbType) {
        1 -> {

             // Creates the table that records the schema version, then inserts the row for version
             // 15.
             stmtList.add("CREATE TABLE IF NOT EXISTS _doorwayinfo (dbVersion int primary key, dbHash varchar(255))")
             stmtList.add("INSERT INTO _doorwayinfo VALUES (15, '')")

             // Time and size columns are INTEGER here because SQLite stores INTEGER values in up
             // to 64 bits, while the PostgreSQL branch declares them as BIGINT.
             stmtList.add("CREATE TABLE IF NOT EXISTS CacheEntry (  key  TEXT  PRIMARY KEY  NOT NULL , url  TEXT  NOT NULL , message  TEXT  NOT NULL , statusCode  INTEGER  NOT NULL , cacheFlags  INTEGER  NOT NULL , method  INTEGER  NOT NULL , lastAccessed  INTEGER  NOT NULL , lastValidated  INTEGER  NOT NULL , integrity  TEXT , responseHeaders  TEXT  NOT NULL , storageUri  TEXT  NOT NULL , storageSize  INTEGER  NOT NULL , uncompressedSize  INTEGER  NOT NULL  DEFAULT 0 )")

                stmtList.add("CREATE INDEX idx_lastAccessed ON CacheEntry (lastAccessed)")


             // AUTOINCREMENT generates id on insert, so callers do not supply it.
             stmtList.add("CREATE TABLE IF NOT EXISTS RequestedEntry (  requestSha256  TEXT  NOT NULL , requestedKey  TEXT  NOT NULL , batchId  INTEGER  NOT NULL , id  INTEGER  PRIMARY KEY  AUTOINCREMENT  NOT NULL )")


             stmtList.add("CREATE TABLE IF NOT EXISTS RetentionLock (  lockKey  TEXT  NOT NULL , lockRemark  TEXT  NOT NULL , lockId  INTEGER  PRIMARY KEY  AUTOINCREMENT  NOT NULL )")

                stmtList.add("CREATE INDEX idx_lockKey ON RetentionLock (lockKey)")


             stmtList.add("CREATE TABLE IF NOT EXISTS NeighborCache (  neighborUid  INTEGER  PRIMARY KEY  NOT NULL , neighborDeviceName  TEXT  NOT NULL , neighborIp  TEXT  NOT NULL , neighborUdpPort  INTEGER  NOT NULL , neighborHttpPort  INTEGER  NOT NULL , neighborDiscovered  INTEGER  NOT NULL , neighborPingTime  INTEGER  NOT NULL , neighborLastSeen  INTEGER  NOT NULL , neighborStatus  INTEGER  NOT NULL )")


             // The composite primary key lets each pair of neighbour uid and URL hash appear at
             // most once.
             stmtList.add("CREATE TABLE IF NOT EXISTS NeighborCacheEntry (  nceNeighborUid  INTEGER  NOT NULL , nceUrlHash  INTEGER  NOT NULL , PRIMARY KEY (nceNeighborUid, nceUrlHash) )")


             stmtList.add("CREATE TABLE IF NOT EXISTS NewCacheEntry (  cacheEntryKey  TEXT  PRIMARY KEY  NOT NULL , nceUrl  TEXT  NOT NULL )")

        }
        // Defines the same tables and indexes as the SQLite branch, but with BIGINT for 64-bit
        // columns. Generated keys use SERIAL or BIGSERIAL in place of AUTOINCREMENT.
        2 -> {

             stmtList.add("CREATE TABLE IF NOT EXISTS _doorwayinfo (dbVersion int primary key, dbHash varchar(255))")
             stmtList.add("INSERT INTO _doorwayinfo VALUES (15, '')")

             stmtList.add("CREATE TABLE IF NOT EXISTS CacheEntry (  key  TEXT  PRIMARY KEY  NOT NULL , url  TEXT  NOT NULL , message  TEXT  NOT NULL , statusCode  INTEGER  NOT NULL , cacheFlags  INTEGER  NOT NULL , method  INTEGER  NOT NULL , lastAccessed  BIGINT  NOT NULL , lastValidated  BIGINT  NOT NULL , integrity  TEXT , responseHeaders  TEXT  NOT NULL , storageUri  TEXT  NOT NULL , storageSize  BIGINT  NOT NULL , uncompressedSize  BIGINT  NOT NULL  DEFAULT 0 )")

                stmtList.add("CREATE INDEX idx_lastAccessed ON CacheEntry (lastAccessed)")


             // id is SERIAL, a 32-bit sequence, while RetentionLock.lockId below uses the 64-bit
             // BIGSERIAL.
             stmtList.add("CREATE TABLE IF NOT EXISTS RequestedEntry (  requestSha256  TEXT  NOT NULL , requestedKey  TEXT  NOT NULL , batchId  INTEGER  NOT NULL , id  SERIAL  PRIMARY KEY  NOT NULL )")


             stmtList.add("CREATE TABLE IF NOT EXISTS RetentionLock (  lockKey  TEXT  NOT NULL , lockRemark  TEXT  NOT NULL , lockId  BIGSERIAL  PRIMARY KEY  NOT NULL )")

                stmtList.add("CREATE INDEX idx_lockKey ON RetentionLock (lockKey)")


             stmtList.add("CREATE TABLE IF NOT EXISTS NeighborCache (  neighborUid  BIGINT  PRIMARY KEY  NOT NULL , neighborDeviceName  TEXT  NOT NULL , neighborIp  TEXT  NOT NULL , neighborUdpPort  INTEGER  NOT NULL , neighborHttpPort  INTEGER  NOT NULL , neighborDiscovered  BIGINT  NOT NULL , neighborPingTime  INTEGER  NOT NULL , neighborLastSeen  BIGINT  NOT NULL , neighborStatus  INTEGER  NOT NULL )")


             stmtList.add("CREATE TABLE IF NOT EXISTS NeighborCacheEntry (  nceNeighborUid  BIGINT  NOT NULL , nceUrlHash  BIGINT  NOT NULL , PRIMARY KEY (nceNeighborUid, nceUrlHash) )")


             stmtList.add("CREATE TABLE IF NOT EXISTS NewCacheEntry (  cacheEntryKey  TEXT  PRIMARY KEY  NOT NULL , nceUrl  TEXT  NOT NULL )")

        }
            }
            // The caller must run these statements, and none of them has been run yet.
            return stmtList
    }


    /**
     * Makes one DELETE per table, in the same table order as createAllTables. The DDL declares no
     * foreign keys, so this order is not needed for constraint checks. The rows are removed, but
     * the tables and the _doorwayinfo version row stay.
     */
    fun makeClearAllTablesSql(): List<String> {
        val stmtList = mutableListOf<String>()
        stmtList.add("DELETE FROM CacheEntry")
        stmtList.add("DELETE FROM RequestedEntry")
        stmtList.add("DELETE FROM RetentionLock")
        stmtList.add("DELETE FROM NeighborCache")
        stmtList.add("DELETE FROM NeighborCacheEntry")
        stmtList.add("DELETE FROM NewCacheEntry")
        return stmtList
    }

    /**
     * Sends all of the DELETE statements together through execSqlBatch.
     */
    override fun clearAllTables() {
            execSqlBatch(*makeClearAllTablesSql().toTypedArray())
    }


    /**
     * Closes the helper, which was built around the given DataSource.
     */
    override fun close() {
        jdbcImplHelper.close()
    }
}
