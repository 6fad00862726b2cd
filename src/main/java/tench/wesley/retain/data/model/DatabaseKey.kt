package tench.wesley.retain.data.model

import kotlinx.serialization.Serializable

/**
 * Used for categorizing a particular set of data.
 */
interface DatabaseKey {
    val key: String

    /**
     * Serialized as its bare string, and usually held unboxed as a String at runtime.
     */
    @Serializable
    @JvmInline
    value class Simple(override val key: String) : DatabaseKey

    /**
     * Key of the shared, global data.
     */
    data object Global : DatabaseKey {
        override val key: String = "retain_global_data"
    }
}
