package tench.wesley.retain.data.annotation

import kotlin.reflect.KClass
import kotlinx.serialization.KSerializer
import kotlinx.serialization.MetaSerializable
import kotlinx.serialization.serializer
import tench.wesley.retain.data.model.Data
import tench.wesley.retain.data.schema.Schema

/** The Retain Schema class. Use this to define what schema to include */
@MetaSerializable
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class RetainSchema(
    val name: String,
    val active: Boolean = false,
    val eager: Boolean = false,
    val sectioned: Boolean = false,
    val sections: Array<String>
)

/**
 * The [Schema] that the [RetainSchema] of [clazz] defines, with the class's own serializer; [create]
 * makes the initial T of an id, which the annotation can't say.
 */
class AnnotatedSchema<T : Data>(clazz: KClass<T>, private val create: (String) -> T) : Schema<T> {
    private val annotation = requireNotNull(clazz.java.getAnnotation(RetainSchema::class.java)) {
        "${clazz.qualifiedName} is not annotated with @RetainSchema"
    }

    override val name = annotation.name

    @Suppress("UNCHECKED_CAST")
    override val serializer = serializer(clazz.java) as KSerializer<T>

    override fun create(id: String): T = create.invoke(id)

    override fun getCache() = if (annotation.active) Schema.Cache.Active(annotation.eager) else Schema.Cache.Standard

    override fun getScope() =
        if (annotation.sectioned) Schema.Scope.Sectioned.Include.of(*annotation.sections) else Schema.Scope.Sectioned.All
}
