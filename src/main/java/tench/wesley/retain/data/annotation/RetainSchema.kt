package tench.wesley.retain.data.annotation

import kotlinx.serialization.MetaSerializable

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
