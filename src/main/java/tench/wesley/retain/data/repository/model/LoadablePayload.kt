package tench.wesley.retain.data.repository.model

import kotlinx.serialization.Serializable
import tench.wesley.retain.data.model.DatabaseKey
import tench.wesley.retain.data.section.OptionalDataSection

/**
 * Packages specified data persisted and prepared for manipulation.
 *
 * @param versionedPayload [VersionedPayload] of the specific data
 * @param key [DatabaseKey] under which the data resides
 * @param section [OptionalDataSection] of data residing within the [key]
 */
@Serializable
data class LoadablePayload(
    val versionedPayload: VersionedPayload<ByteArray>,
    val key: DatabaseKey,
    val section: OptionalDataSection = OptionalDataSection.None
)
