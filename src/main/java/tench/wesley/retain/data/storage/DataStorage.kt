package tench.wesley.retain.data.storage

import arrow.optics.PLens
import jakarta.annotation.PostConstruct
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import org.springframework.beans.factory.annotation.Autowired
import tench.wesley.retain.data.model.Data
import tench.wesley.retain.data.model.DatabaseKey
import tench.wesley.retain.data.queue.BatchController
import tench.wesley.retain.data.repository.RetainDataRepository
import tench.wesley.retain.data.repository.model.LoadablePayload
import tench.wesley.retain.data.repository.model.VersionedPayload
import tench.wesley.retain.data.schema.Schema
import tench.wesley.retain.data.section.OptionalDataSection

/**
 * Storage of one [Data] type, declared by the caller as a Spring bean handing in its [schema], e.g.
 * `@Component class StatsStorage : DataStorage<Stats>(StatsSchema)`.
 */
abstract class DataStorage<T : Data>(val schema: Schema<T>) {
    @Autowired
    internal lateinit var repository: RetainDataRepository

    @Autowired
    internal lateinit var batches: BatchController

    // Entries held in memory under Cache.Active, and the lock of each entry
    private val held = ConcurrentHashMap<String, VersionedPayload<T>>()
    private val locks = ConcurrentHashMap<String, Mutex>()

    /**
     * Cache.Active with eager loading holds every stored entry within the scope from the start.
     */
    @PostConstruct
    private fun preload() {
        if ((schema.getCache() as? Schema.Cache.Active)?.eager != true) return
        repository.findAll(schema).filter { includes(it.section) }.forEach {
            held[entry(it.key, it.section)] = decoded(it.versionedPayload)
        }
    }

    private fun entry(key: DatabaseKey, section: OptionalDataSection) = "${schema.name}/${key.key}/${section.section.orEmpty()}"

    private fun lock(key: DatabaseKey, section: OptionalDataSection) = locks.computeIfAbsent(entry(key, section)) { Mutex() }

    // No section is within every scope
    private fun includes(section: OptionalDataSection): Boolean = when (val scope = schema.getScope()) {
        is Schema.Scope.Sectioned.Include -> section.section == null || scope.sections.any { it.section == section.section }
        else -> true
    }

    private fun decode(payload: ByteArray): T = Json.decodeFromString(schema.serializer, payload.decodeToString())

    private fun decoded(stored: VersionedPayload<ByteArray>) = VersionedPayload(stored.version, decode(stored.payload))

    private fun encode(value: T): ByteArray = Json.encodeToString(schema.serializer, value).encodeToByteArray()

    private fun hold(key: DatabaseKey, section: OptionalDataSection, value: VersionedPayload<T>) {
        if (schema.getCache() is Schema.Cache.Active) held[entry(key, section)] = value
    }

    /**
     * The stored entry, or schema.create at version 0 when nothing is stored.
     */
    private fun load(key: DatabaseKey, section: OptionalDataSection): VersionedPayload<T> {
        val stored = repository.find(key, schema, section)?.let(::decoded) ?: VersionedPayload(0, schema.create(key.key))
        return stored.also { hold(key, section, it) }
    }

    /**
     * The entry's value (its pending batch, else the one held, else the stored one) with the stored version.
     */
    internal fun current(key: DatabaseKey, section: OptionalDataSection): VersionedPayload<T> {
        require(includes(section)) { "Section ${section.section} is outside the scope of schema ${schema.name}" }
        val entry = entry(key, section)
        val stored = held[entry] ?: load(key, section)
        return batches.pending[entry]?.let { VersionedPayload(stored.version, decode(it.payload)) } ?: stored
    }

    /**
     * Stores [change] of the entry, one change of it at a time; when another writer moved the stored
     * version on, the entry is reloaded and the change applied again.
     */
    internal suspend fun <R> write(key: DatabaseKey, section: OptionalDataSection, change: (T) -> Pair<T, R>): R =
        lock(key, section).withLock { store(key, section, change) }

    private fun <R> store(key: DatabaseKey, section: OptionalDataSection, change: (T) -> Pair<T, R>): R {
        var current = current(key, section)
        while (true) {
            val (value, result) = change(current.payload)
            val stored = repository.upsert(key, schema, section, payload = encode(value), expectedVersion = current.version)
            if (stored != null) {
                hold(key, section, VersionedPayload(stored.version, value))
                batches.pending.remove(entry(key, section))
                return result
            }
            current = load(key, section)
        }
    }

    /**
     * Applies [change] to the entry at once and sends the result to the queue, whose listener stores it.
     */
    internal suspend fun batch(key: DatabaseKey, section: OptionalDataSection, change: (T) -> T): T =
        lock(key, section).withLock {
            change(current(key, section).payload).also {
                batches.publish(entry(key, section), schema, key, section, encode(it))
            }
        }

    /**
     * Stores a batch delivered by the queue, unless a later change of its entry replaced it.
     */
    internal suspend fun flush(batch: LoadablePayload) = lock(batch.key, batch.section).withLock {
        if (batches.pending[entry(batch.key, batch.section)] == batch.versionedPayload) {
            store(batch.key, batch.section) { decode(batch.versionedPayload.payload) to Unit }
        }
    }

    /**
     * The [storage] bound to a [key] (null: [DatabaseKey.Global]) and a [section]; nested scopes reach
     * the storage with the outer scope's key and section.
     */
    class Scoped<T : Data>(
        val storage: DataStorage<T>,
        val key: DatabaseKey?,
        val section: OptionalDataSection,
        val clazz: KClass<T>
    ) : DataStorage<T>(storage.schema) {
        private val root: DataStorage<T> = if (storage is Scoped) storage.root else storage
        private val target: DatabaseKey get() = key ?: DatabaseKey.Global

        fun <U> active(lens: PLens<T, T, U, U>): U = lens.get(root.current(target, section).payload)

        suspend fun <U> set(lens: PLens<T, T, U, U>, value: U) = root.write(target, section) { lens.set(it, value) to Unit }

        suspend fun <U> update(lens: PLens<T, T, U, U>, closure: (U) -> U): U =
            root.write(target, section) { data -> lens.modify(data, closure).let { it to lens.get(it) } }

        suspend fun <R> transaction(closure: TransactionClosure<T>.() -> R): R =
            root.write(target, section) { data -> TransactionClosure(data).run { closure().let { value() to it } } }

        suspend fun <U> batch(lens: PLens<T, T, U, U>, closure: (U) -> U): U =
            lens.get(root.batch(target, section) { lens.modify(it, closure) })
    }

    companion object {
        inline fun <reified T : Data> DataStorage<T>.scoped(key: DatabaseKey?, section: OptionalDataSection) =
            Scoped(this, key, section, T::class)
    }
}
