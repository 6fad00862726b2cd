/*
 * Extension functions let a RetainUser read and change typed data sections through lenses. Each
 * one resolves the global database from the Spring context and picks the first storage whose data
 * type accepts the requested type. It then wraps that storage in a scope keyed by user and section
 * before delegating.
 */
package tench.wesley.retain.data.user.accessors

import arrow.optics.PLens
import kotlin.reflect.typeOf
import kotlin.reflect.jvm.javaType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.springframework.core.ResolvableType
import tench.wesley.retain.data.model.Data
import tench.wesley.retain.data.section.DataSection
import tench.wesley.retain.data.section.OptionalDataSection
import tench.wesley.retain.data.storage.DataStorage
import tench.wesley.retain.data.storage.TransactionClosure
import tench.wesley.retain.data.storage.database.GlobalDatabase
import tench.wesley.retain.data.user.RetainUser
import tench.wesley.retain.shared.annotation.opt.DelicateRetainAPI
import tench.wesley.retain.shared.extension.ctx

/**
 * Built once on first use. In PUBLICATION mode, racing threads may each run the block, but only
 * one result is kept. A List type gathers every bean of its element type.
 */
@PublishedApi
internal val database: GlobalDatabase by lazy(LazyThreadSafetyMode.PUBLICATION) {
	val type = typeOf<GlobalDatabase>()
	if (type.classifier == List::class) {
		val parameter = type.arguments.first().type ?: error("Attempted to resolve star-projected collection")
		ctx.getBeanNamesForType(ResolvableType.forType(parameter.javaType)).map { ctx.getBean(it) } as GlobalDatabase
	} else {
		ctx.getBeanProvider<GlobalDatabase>(ResolvableType.forType(type.javaType)).`object`
	}
}

@PublishedApi
internal inline fun <reified T : Data> RetainUser.scoped(section: DataSection): DataStorage.Scoped<T> {
	// The first storage whose declared data type accepts T
	@Suppress("UNCHECKED_CAST")
	val storage = database.storages.firstOrNull {
		// Reads the type argument the storage class gives DataStorage; a supertype of T matches,
		// an unresolvable one does not.
		ResolvableType.forClass(it.javaClass).`as`(DataStorage::class.java).getGeneric(0).resolve()
			?.isAssignableFrom(T::class.java) ?: false
	} as? DataStorage<T>
		?: throw Exception("There was an error obtaining the data storage for ${T::class.simpleName}")
	// The inner scope has no key or section; the outer one adds the section and uses this user as
	// the key.
	return DataStorage.Scoped(
		storage = DataStorage.Scoped(
			storage = storage,
			key = null,
			section = OptionalDataSection.None,
			clazz = T::class
		),
		section = section,
		clazz = T::class,
		key = this
	)
}

@DelicateRetainAPI
inline fun <reified T : Data, U> RetainUser.get(lens: PLens<T, T, U, U>, section: DataSection) =
	scoped<T>(section).active(lens)

/**
 * Returns the Deferred at once; a failure is logged and kept in the Result, not thrown.
 */
@DelicateRetainAPI
inline fun <reified T : Data, U> RetainUser.set(lens: PLens<T, T, U, U>, section: DataSection, value: U) =
	userScope.async(Dispatchers.Default) {
		runCatching {
			scoped<T>(section).set(lens, value)
		}.onFailure {
			userLogger.error("Exception executing user task on ${Dispatchers.Default}")
		}
	}

@DelicateRetainAPI
suspend inline fun <reified T : Data, U> RetainUser.update(lens: PLens<T, T, U, U>, section: DataSection, noinline closure: (U) -> U) =
	scoped<T>(section).update(lens) { closure(it) }

@DelicateRetainAPI
suspend inline fun <reified T : Data, U> RetainUser.transaction(
	section: DataSection,
	@BuilderInference noinline closure: TransactionClosure<T>.() -> U
) = scoped<T>(section).transaction { closure() }

/**
 * The receiver-style closure is called with the current lens value as its receiver.
 */
@DelicateRetainAPI
suspend inline fun <reified T : Data, U> RetainUser.batch(lens: PLens<T, T, U, U>, section: DataSection, noinline closure: U.() -> U) =
	scoped<T>(section).batch(lens) { closure(it) }
