/*
 * Requires a non-null section name; Simple wraps a string inline, and Library lets "name"() build
 * one.
 */
package tench.wesley.retain.data.section

interface DataSection : OptionalDataSection {
    override val section : String

    @JvmInline
    value class Simple(override val section: String) : DataSection
    interface Library {
        operator fun String.invoke() : Simple {
            return Simple(this)
        }
    }
}
