/*
 * A section whose name defaults to null; None keeps that null default explicitly.
 */
package tench.wesley.retain.data.section

interface OptionalDataSection {
    val section : String? get() = null
    data object None : OptionalDataSection {
        override val section : String? get() { return super.section }
    }
}
