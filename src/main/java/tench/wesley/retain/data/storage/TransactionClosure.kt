/*
 * Holds one mutable value that callers read, replace or transform, either whole or through an
 * Arrow lens that rewrites one part of it.
 */
package tench.wesley.retain.data.storage

import arrow.optics.PLens

class TransactionClosure<T>(
    private var data : T
) {
    fun get() : T = data
    fun set(value : T) { data = value }
    fun update(closure : (T) -> T) { data = closure(data) }

    fun <U> get(lens : PLens<T, T, U, U>) : U = lens.get(data)
    fun <U> set(lens : PLens<T, T, U, U>, value : U) { data = lens.set(data, value) }
    fun <U> update(lens : PLens<T, T, U, U>, closure : (U) -> U) { data = lens.modify(data, closure) }

    /**
     * PublishedApi lets public inline functions read the held value.
     */
    @PublishedApi
    internal fun value() : T = data
}
