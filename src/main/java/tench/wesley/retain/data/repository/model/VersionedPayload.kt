package tench.wesley.retain.data.repository.model

import kotlinx.serialization.Serializable

/**
 * Hash must match equals, so payloads sharing a version collide and count as duplicates in sets
 * and maps.
 */
@Serializable
data class VersionedPayload<T>(
    val version: Int,
    val payload: T
) : java.io.Serializable {
    // Equality and hashing consider only the version, not the payload
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as VersionedPayload<*>
        return version == other.version
    }

    override fun hashCode(): Int = version
}
