/*
 * Spring bean that receives the DataStorage beans and hands out a storage scoped for a requested
 * Data type, chosen by each storage's resolved generic argument.
 */
package tench.wesley.retain.data.storage.database

import org.springframework.core.ResolvableType
import org.springframework.stereotype.Component
import tench.wesley.retain.data.model.Data
import tench.wesley.retain.data.section.OptionalDataSection
import tench.wesley.retain.data.storage.DataStorage

@Component
@Suppress("UNCHECKED_CAST")
class GlobalDatabase (
    val storages : List<DataStorage<*>>
) {
    final inline fun <reified T : Data> storage() : DataStorage.Scoped<T> {
        // Picks the first storage whose resolved data type accepts T
        val storage = storages.firstOrNull {
            val type = ResolvableType.forClass(it.javaClass).`as`(DataStorage::class.java)
            // resolve() gives null when the type argument can't be resolved to a class, so that
            // storage is skipped.
            val dataClass = type.getGeneric(0).resolve()
            dataClass != null && dataClass.isAssignableFrom(T::class.java)
        } as? DataStorage<T>
        // With no match the safe cast yields null and the exception below is thrown.
        return with(DataStorage) { storage?.scoped<T>(null, OptionalDataSection.None) }
            ?: throw Exception("There was an error obtaining the data storage for ${T::class.simpleName}")
    }
}
