package tench.wesley.retain.data.model

/**
 * Base data for [RetainDataRepository] operations.
 */
interface Data {
    val id: String
    /**
     * Defaults to 1 for every implementation that does not override it.
     */
    val version: Int
        get() = CurrentVersion

    companion object {
        private const val CurrentVersion = 1
    }
}
