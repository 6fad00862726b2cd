package tench.wesley.retain.data.queue

import tench.wesley.retain.data.model.DatabaseKey
import tench.wesley.retain.data.repository.model.VersionedPayload
import tench.wesley.retain.data.schema.Schema
import tench.wesley.retain.data.section.OptionalDataSection

/**
 * Controller over the batching states for querying the database.
 */
internal interface BatchController {
    /**
     * The latest batched payload of each entry that is not stored yet; its version orders the batches.
     */
    val pending: MutableMap<String, VersionedPayload<ByteArray>>

    /**
     * Sends the payload of an entry to the queue and holds it as the entry's pending payload.
     */
    fun publish(entry: String, schema: Schema<*>, key: DatabaseKey, section: OptionalDataSection, payload: ByteArray)
}
