/*
 * Declares the storage operations, each addressed by a schema and, except findAll, a key and a
 * section. The section defaults to OptionalDataSection.None, so data held under the whole key
 * needs no section argument. upsert passes an expectedVersion along with the payload.
 */
package tench.wesley.retain.data.repository

import tench.wesley.retain.data.model.DatabaseKey
import tench.wesley.retain.data.repository.model.LoadablePayload
import tench.wesley.retain.data.repository.model.VersionedPayload
import tench.wesley.retain.data.schema.Schema
import tench.wesley.retain.data.section.OptionalDataSection

/**
 * Encapsulates and manages interaction with the stored data.
 */
interface RetainDataRepository {
    /**
     * Each LoadablePayload pairs a versioned payload with the key and section it resides under.
     */
    fun findAll(schema: Schema<*>): List<LoadablePayload>
    /**
     * The result is nullable, so callers must handle a null VersionedPayload.
     */
    fun find(
        key: DatabaseKey,
        schema: Schema<*>,
        section: OptionalDataSection = OptionalDataSection.None
    ): VersionedPayload<ByteArray>?
    fun upsert(
        key: DatabaseKey,
        schema: Schema<*>,
        section: OptionalDataSection = OptionalDataSection.None,
        payload: ByteArray,
        expectedVersion: Int
    ): VersionedPayload<ByteArray>?
    fun delete(
        key: DatabaseKey,
        schema: Schema<*>,
        section: OptionalDataSection = OptionalDataSection.None
    ): VersionedPayload<ByteArray>?
}
