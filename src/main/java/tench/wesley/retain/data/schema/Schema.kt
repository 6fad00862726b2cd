package tench.wesley.retain.data.schema

import kotlinx.serialization.KSerializer
import tench.wesley.retain.data.model.Data
import tench.wesley.retain.data.section.DataSection

/**
 * Definition of a Data payload which can be persisted within a [Repository].
 */
interface Schema<T: Data> {
    /**
     * Name of the repository: must be file-safe and uniquely identifies this Repository
     * and data set. Note this must be stable for restoration of data.
     */
    val name: String

    /**
     * Serializer to use for persistent storage.
     * In a default use-case this will be an @Serializable annotated interface default serializer,
     * e.g. MyDataObject.serializer()
     */
    val serializer: KSerializer<T>

    /**
     * Creates the initial T defaulted to the provided id
     */
    fun create(id: String): T

    /**
     * Controls whether the repository will cache items locally in-memory.
     * Default is [Cache.Active] with [Cache.Active.eager] loading
     */
    fun getCache(): Cache = Cache.Active(eager = true)

    /**
     * Controls the scoping which this repository applies to sections.
     * Default is to include all sections.
     */
    fun getScope(): Scope = Scope.Sectioned.All

    sealed interface Cache {
        /**
         * Active() with no arguments is lazy; the getCache default passes eager = true explicitly
         * to load eagerly.
         */
        data class Active(val eager: Boolean = false): Cache
        data object Standard : Cache
    }

    sealed interface Scope {
        sealed interface Sectioned: Scope {
            data object All: Sectioned
            data class Include(
                val sections: Set<DataSection>
            ): Sectioned {
                companion object {
                    /**
                     * Each name is wrapped as DataSection.Simple; repeated names collapse to one
                     * entry, and no arguments yields an empty set.
                     */
                    fun of(vararg sections: String): Include = Include(
                        sections = sections.map { DataSection.Simple(it) }.toSet()
                    )
                    /**
                     * Duplicate sections collapse by their own equality when converted to a set.
                     */
                    fun of(vararg sections: DataSection): Include = Include(
                        sections = sections.toSet()
                    )
                }
            }

        }
    }
}
