/*
 * Checks PostgresDataRepository through the context's repository bean. Those checks cover the
 * version rule of upsert, the return values of find and delete, and how the cache answers reads. A
 * schema with its own name keeps these rows away from the example storage, and a random key per
 * instance keeps each test's rows apart.
 */
package tench.wesley.retain.data

import java.util.UUID
import javax.sql.DataSource
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.cache.CacheManager
import org.springframework.jdbc.core.JdbcTemplate
import tench.wesley.retain.data.model.DatabaseKey
import tench.wesley.retain.data.repository.PostgresDataRepository
import tench.wesley.retain.data.repository.RetainDataRepository
import tench.wesley.retain.data.repository.model.VersionedPayload
import tench.wesley.retain.data.section.DataSection
import tench.wesley.retain.example.ExampleApplication
import tench.wesley.retain.data.schema.Schema
import tench.wesley.retain.example.Stats
import tench.wesley.retain.example.StatsSchema

/**
 * Starts the full example application, so the cache annotations on the repository are active.
 */
@SpringBootTest(classes = [ExampleApplication::class])
class PostgresDataRepositoryTest @Autowired constructor(
    private val repository: RetainDataRepository,
    private val cacheManager: CacheManager,
    dataSource: DataSource
) {
    private val jdbc = JdbcTemplate(dataSource)
    private val key = DatabaseKey.Simple(UUID.randomUUID().toString())
    private val survival = DataSection.Simple("survival")
    // Payloads under another name than the example's, whose storage would load them
    private val schema = object : Schema<Stats> by StatsSchema {
        // StatsStorage preloads rows named example_stats; a separate name keeps these byte
        // payloads out of its decoding.
        override val name = "retain_repository_test"
    }

    @Test
    fun `upsert stores only over the expected version`() {
        // No section given: the row for the empty section.
        assertNull(repository.find(key, schema))
        assertEquals(1, repository.upsert(key, schema, payload = byteArrayOf(1), expectedVersion = 0)?.version)
        // A second insert expecting version 0 hits the primary key and returns nothing.
        assertNull(repository.upsert(key, schema, payload = byteArrayOf(2), expectedVersion = 0))
        assertEquals(2, repository.upsert(key, schema, payload = byteArrayOf(2), expectedVersion = 1)?.version)
        // No survival row exists yet, so an update expecting version 1 matches nothing.
        assertNull(repository.upsert(key, schema, survival, byteArrayOf(3), expectedVersion = 1))
        repository.upsert(key, schema, survival, byteArrayOf(3), expectedVersion = 0)

        // Other keys may share this schema name, so only this instance's key is kept.
        val stored = repository.findAll(schema).filter { it.key.key == key.key }
        // The row with no section comes back with a null section at version 2; survival is at
        // version 1.
        assertEquals(setOf(null to 2, "survival" to 1), stored.map { it.section.section to it.versionedPayload.version }.toSet())
        assertArrayEquals(byteArrayOf(2), repository.find(key, schema)?.payload)
        // Delete returns the removed row; a second delete finds nothing.
        assertEquals(2, repository.delete(key, schema)?.version)
        assertNull(repository.find(key, schema))
        assertNull(repository.delete(key, schema))
    }

    @Test
    fun `reads are served from the redis cache until deleted`() {
        val cache = cacheManager.getCache(PostgresDataRepository.CacheName)!!
        // Same form as the repository's Entry expression for a named section.
        val entry = "${schema.name}/${key.key}/survival"
        repository.upsert(key, schema, survival, byteArrayOf(1), expectedVersion = 0)
        assertNull(repository.upsert(key, schema, survival, byteArrayOf(2), expectedVersion = 0))
        // The failed upsert returned null and so left the cached version 1 in place.
        assertEquals(1, (cache.get(entry)?.get() as VersionedPayload<*>).version)

        // Removes the row without going through the repository, so the cache is not evicted.
        jdbc.update("DELETE FROM retain_data WHERE data_key = ?", key.key)
        // Still found: the cached entry answers without a query.
        assertEquals(1, repository.find(key, schema, survival)?.version)
        // The evicting delete clears the entry, so the next find goes to the table and finds no
        // row.
        repository.delete(key, schema, survival)
        assertNull(cache.get(entry))
        assertNull(repository.find(key, schema, survival))
    }
}
