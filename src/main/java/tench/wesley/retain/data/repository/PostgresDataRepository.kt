/*
 * Keeps every entry as one row of retain_data, addressed by schema name, key and section, with an
 * integer version used for optimistic writes. find, upsert and delete each return at most one
 * VersionedPayload through the same row mapper and first helper; no row gives null. The Spring
 * cache annotations keep the cache entry in step with those writes: upsert puts only what was
 * written, and delete evicts. Sections are written as text, and OptionalDataSection.None is
 * written as the empty string and read back as None.
 */
package tench.wesley.retain.data.repository

import javax.sql.DataSource
import org.springframework.cache.annotation.CacheEvict
import org.springframework.cache.annotation.CachePut
import org.springframework.cache.annotation.Cacheable
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.jdbc.core.RowMapper
import org.springframework.stereotype.Component
import tench.wesley.retain.data.model.DatabaseKey
import tench.wesley.retain.data.repository.model.LoadablePayload
import tench.wesley.retain.data.repository.model.VersionedPayload
import tench.wesley.retain.data.schema.Schema
import tench.wesley.retain.data.section.DataSection
import tench.wesley.retain.data.section.OptionalDataSection

/**
 * [RetainDataRepository] on the PostgreSQL [DataSource], creating its table when missing.
 * Reads are cached in [CacheName], an entry named by schema name, key and section.
 */
@Component
class PostgresDataRepository(dataSource: DataSource) : RetainDataRepository {
    /**
     * The table is created while the bean is built, before any query can run; the primary key
     * allows one row per schema, key and section.
     */
    private val jdbc = JdbcTemplate(dataSource).apply {
        execute(
            """CREATE TABLE IF NOT EXISTS retain_data (
                schema_name TEXT NOT NULL,
                data_key TEXT NOT NULL,
                section TEXT NOT NULL,
                version INT NOT NULL,
                payload BYTEA NOT NULL,
                PRIMARY KEY (schema_name, data_key, section)
            )"""
        )
    }

    /**
     * Shared by find, upsert and delete, whose RETURNING clauses select the same two columns.
     */
    private val versioned = RowMapper { row, _ -> VersionedPayload(row.getInt("version"), row.getBytes("payload")) }

    // OptionalDataSection.None is stored as the empty section
    private val OptionalDataSection.name get() = section.orEmpty()

    /**
     * Not cached; an empty section column turns back into OptionalDataSection.None, matching how
     * name writes it.
     */
    override fun findAll(schema: Schema<*>): List<LoadablePayload> = jdbc.query(
        "SELECT data_key, section, version, payload FROM retain_data WHERE schema_name = ?",
        RowMapper { row, number ->
            LoadablePayload(
                versionedPayload = versioned.mapRow(row, number)!!,
                key = DatabaseKey.Simple(row.getString("data_key")),
                section = row.getString("section").takeIf { it.isNotEmpty() }?.let(DataSection::Simple)
                    ?: OptionalDataSection.None
            )
        },
        schema.name
    )

    /**
     * Zero rows, from a missed WHERE, a conflicting INSERT or a DELETE of nothing, gives null.
     */
    private fun first(sql: String, vararg parameters: Any) = jdbc.query(sql, versioned, *parameters).firstOrNull()

    /**
     * Once an entry is cached, later calls return it without a query, even if the row has changed
     * outside this repository.
     */
    @Cacheable(CacheName, key = Entry)
    override fun find(key: DatabaseKey, schema: Schema<*>, section: OptionalDataSection): VersionedPayload<ByteArray>? =
        first(
            "SELECT version, payload FROM retain_data WHERE schema_name = ? AND data_key = ? AND section = ?",
            schema.name, key.key, section.name
        )

    /**
     * Both statements take the same parameters; a first write expects version 0 and stores version 1.
     */
    @CachePut(CacheName, key = Entry, unless = "#result == null")
    override fun upsert(
        key: DatabaseKey,
        schema: Schema<*>,
        section: OptionalDataSection,
        payload: ByteArray,
        expectedVersion: Int
    ): VersionedPayload<ByteArray>? = first(
        if (expectedVersion == 0) {
            "INSERT INTO retain_data (payload, schema_name, data_key, section, version) " +
                "VALUES (?, ?, ?, ?, ? + 1) ON CONFLICT DO NOTHING RETURNING version, payload"
        } else {
            "UPDATE retain_data SET payload = ?, version = version + 1 " +
                "WHERE schema_name = ? AND data_key = ? AND section = ? AND version = ? RETURNING version, payload"
        },
        payload, schema.name, key.key, section.name, expectedVersion
    )

    /**
     * Evicts the entry even when no row was deleted; the result is the removed row, or null.
     */
    @CacheEvict(CacheName, key = Entry)
    override fun delete(key: DatabaseKey, schema: Schema<*>, section: OptionalDataSection): VersionedPayload<ByteArray>? =
        first(
            "DELETE FROM retain_data WHERE schema_name = ? AND data_key = ? AND section = ? RETURNING version, payload",
            schema.name, key.key, section.name
        )

    /**
     * Entry builds the cache key from schema name, key and section, and all three annotations use
     * it, so a put or evict reaches what find cached.
     */
    companion object {
        const val CacheName = "retain.data"
        private const val Entry = "#schema.name + '/' + #key.key + '/' + #section.section"
    }
}
