/*
 * Runs the example application against live PostgreSQL, RabbitMQ and cache services and checks
 * DataStorage through the user accessors, GlobalDatabase and the repository. Each test instance
 * makes a new random user, so stored rows start empty and versions count from 0. stored reads the
 * payload straight from the table, which lets a test tell a held or pending value apart from a
 * written one. storage builds extra DataStorage beans that share the example schema's name but use
 * another cache or scope.
 */
package tench.wesley.retain.data

import java.util.UUID
import javax.sql.DataSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.springframework.amqp.rabbit.listener.RabbitListenerEndpointRegistry
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.builder.SpringApplicationBuilder
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.context.ConfigurableApplicationContext
import org.springframework.jdbc.core.JdbcTemplate
import tench.wesley.retain.data.annotation.AnnotatedSchema
import tench.wesley.retain.data.model.Data
import tench.wesley.retain.data.model.DatabaseKey
import tench.wesley.retain.data.repository.RetainDataRepository
import tench.wesley.retain.data.schema.Schema
import tench.wesley.retain.data.section.DataSection
import tench.wesley.retain.data.storage.DataStorage
import tench.wesley.retain.data.storage.DataStorage.Companion.scoped
import tench.wesley.retain.data.storage.database.GlobalDatabase
import tench.wesley.retain.data.user.RetainUser
import tench.wesley.retain.data.user.accessors.batch
import tench.wesley.retain.data.user.accessors.get
import tench.wesley.retain.data.user.accessors.set
import tench.wesley.retain.data.user.accessors.transaction
import tench.wesley.retain.data.user.accessors.update
import tench.wesley.retain.example.Coins
import tench.wesley.retain.example.ExampleApplication
import tench.wesley.retain.example.Stats
import tench.wesley.retain.example.StatsSchema
import tench.wesley.retain.example.StatsStorage
import tench.wesley.retain.shared.annotation.opt.DelicateRetainAPI

@OptIn(DelicateRetainAPI::class)
@SpringBootTest(classes = [ExampleApplication::class])
class DataStorageTest @Autowired constructor(
    private val context: ConfigurableApplicationContext,
    private val repository: RetainDataRepository,
    private val database: GlobalDatabase,
    private val listeners: RabbitListenerEndpointRegistry,
    dataSource: DataSource
) {
    /**
     * Reads the table directly, bypassing the repository and its cache.
     */
    private val jdbc = JdbcTemplate(dataSource)
    private val user = RetainUser(UUID.randomUUID().toString())
    private val survival = DataSection.Simple("survival")

    /**
     * Encodes a payload the same way DataStorage does, so rows written through the repository
     * decode in the storage.
     */
    private fun encode(coins: Int) = Json.encodeToString(StatsSchema.serializer, Stats(user.id, coins)).encodeToByteArray()

    // The coins in PostgreSQL, under the annotation's schema name
    private fun stored(key: DatabaseKey = user, section: String = "survival") = jdbc.query(
        "SELECT payload FROM retain_data WHERE schema_name = ? AND data_key = ? AND section = ?",
        { row, _ -> Json.decodeFromString(StatsSchema.serializer, row.getBytes(1).decodeToString()).coins },
        "example_stats", key.key, section
    ).firstOrNull()

    /**
     * Each step builds on the last: set 10, add 5 for 15, then double inside a transaction for 30.
     */
    @Test
    fun `user and global data are stored and read back by a new context`() = runBlocking {
        user.set(Coins, survival, 10).await().getOrThrow()
        assertEquals(15, user.update(Coins, survival) { it + 5 })
        assertEquals(30, user.transaction<Stats, Int>(survival) { update(Coins) { it * 2 }; get(Coins) })
        assertEquals(30, user.get(Coins, survival))
        assertEquals(30, stored())
        // The returned value is compared after the restart, since earlier runs may have left other
        // global coins.
        val global = database.storage<Stats>().update(Coins) { it + 1 }

        // A second context has its own storages, so these reads come from the database rather than
        // from the first context's memory.
        SpringApplicationBuilder(ExampleApplication::class.java).run().use { restarted ->
            assertEquals(30, restarted.getBean(StatsStorage::class.java).scoped<Stats>(user, survival).active(Coins))
            assertEquals(global, restarted.getBean(GlobalDatabase::class.java).storage<Stats>().active(Coins))
        }
    }

    /**
     * Eight concurrent increments are serialised by the entry's lock, giving 8 coins at stored
     * version 8.
     */
    @Test
    fun `changes of one entry all end up stored`() = runBlocking {
        (1..8).map { async(Dispatchers.Default) { user.update(Coins, survival) { it + 1 } } }.awaitAll()
        // Another writer moves the stored version on: the next change applies to its value
        repository.upsert(user, StatsSchema, survival, encode(100), expectedVersion = 8)
        // The held copy is at version 8, so the upsert expecting 8 fails; load then reads 100 at
        // version 9 and the retry stores 101.
        assertEquals(101, user.update(Coins, survival) { it + 1 })
        assertEquals(101, stored())

        // The transaction throws inside the change, before any upsert, so nothing is written.
        assertThrows<IllegalStateException> {
            // assertThrows takes a plain lambda, so the suspend call needs its own runBlocking.
            runBlocking { user.transaction<Stats, Unit>(survival) { set(Coins, 0); error("abort") } }
        }
        // Both the read value and the row still show 101 after the aborted transaction.
        assertEquals(101, user.get(Coins, survival))
        assertEquals(101, stored())
    }

    /**
     * Global data lives under DatabaseKey.Global with no section, which the table stores as the
     * empty string.
     */
    @Test
    fun `global data is read and written through GlobalDatabase`() = runBlocking {
        val global = database.storage<Stats>()
        val coins = global.update(Coins) { it + 1 }
        assertEquals(coins, global.active(Coins))
        assertEquals(coins, stored(DatabaseKey.Global, ""))

        // Unstored has no storage bean, so the lookup fails with this message.
        val error = assertThrows<Exception> { database.storage<Unstored>() }
        assertEquals("There was an error obtaining the data storage for Unstored", error.message)
    }

    @Test
    fun `batches are stored by the queue's listener`() = runBlocking {
        // With the listener stopped, batches stay in the queue and only pending shows them.
        listeners.stop()
        try {
            // current returns the pending value, so each batch builds on the last: 1, 2, 3.
            repeat(3) { user.batch(Coins, survival) { this + 1 } }
            assertEquals(3, user.get(Coins, survival))
            assertNull(stored())
            // The update stores the batched value; of the later batches only the latest is stored
            assertEquals(4, user.update(Coins, survival) { it + 1 })
            assertEquals(4, stored())
            // These leave pending at 6; the queue now holds five messages.
            repeat(2) { user.batch(Coins, survival) { this + 1 } }
        } finally {
            listeners.start()
        }
        // Only the message equal to pending, the one carrying 6, is written; the others are
        // skipped.
        withTimeout(10_000) { while (stored() != 6) delay(100) }
        // Version 2 shows a single write after the update, not one per delivered message.
        assertEquals(2, repository.find(user, StatsSchema, survival)?.version)
    }

    /**
     * Row starts at 1 (version 1); the eager storage loads it at initializeBean, before it changes
     * to 2.
     */
    @Test
    fun `the cache decides when stored entries are read`() = runBlocking {
        repository.upsert(user, StatsSchema, survival, encode(1), expectedVersion = 0)
        val eager = storage(Schema.Cache.Active(eager = true))
        val lazy = storage(Schema.Cache.Active())
        val standard = storage(Schema.Cache.Standard)
        repository.upsert(user, StatsSchema, survival, encode(2), expectedVersion = 1)
        // Lazy loads 2 on first read and then holds it; Standard holds nothing and reads each
        // time.
        assertEquals(listOf(1, 2, 2), listOf(eager, lazy, standard).map { it.scoped<Stats>(user, survival).active(Coins) })
        repository.upsert(user, StatsSchema, survival, encode(3), expectedVersion = 2)
        // After the change to 3 only Standard sees it, since the other two keep their held copies.
        assertEquals(listOf(1, 2, 3), listOf(eager, lazy, standard).map { it.scoped<Stats>(user, survival).active(Coins) })
    }

    /**
     * The example schema's sections are survival and creative; nether lies outside them.
     */
    @Test
    fun `the annotation's sections bound the scope`() = runBlocking {
        val nether = DataSection.Simple("nether")
        val error = assertThrows<IllegalArgumentException> { user.get(Coins, nether) }
        assertTrue("nether" in error.message!! && "example_stats" in error.message!!)
        // The set accessor reports the same refusal as a failed result instead of throwing.
        assertTrue(user.set(Coins, nether, 1).await().isFailure)

        // Scope All includes every section, so nether is accepted and starts from 0.
        assertEquals(1, storage(scope = Schema.Scope.Sectioned.All).scoped<Stats>(user, nether).update(Coins) { it + 1 })
        // Unstored carries no @RetainSchema, and the constructor refuses it.
        assertThrows<IllegalArgumentException> { AnnotatedSchema(Unstored::class, ::Unstored) }
        // runBlocking returns its last value; JUnit runs only test methods that return void.
        Unit
    }

    // A storage of the example's data with another cache or scope, joined to the context as a bean is
    private fun storage(cache: Schema.Cache = StatsSchema.getCache(), scope: Schema.Scope = StatsSchema.getScope()) =
        object : DataStorage<Stats>(object : Schema<Stats> by StatsSchema {
            // Keeps the example's name and serializer, so this storage reads the same rows as
            // StatsStorage.
            override fun getCache() = cache
            override fun getScope() = scope
        }) {}.also {
            // Fills in the repository and the batch controller, which are lateinit fields set by
            // injection.
            context.autowireCapableBeanFactory.autowireBean(it)
            // Runs the @PostConstruct preload, which the eager cache case depends on.
            context.autowireCapableBeanFactory.initializeBean(it, "storage")
        }

    /**
     * Data type with no schema annotation and no storage bean, used only to trigger the errors
     * above.
     */
    data class Unstored(override val id: String) : Data
}
