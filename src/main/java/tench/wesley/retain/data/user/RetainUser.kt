package tench.wesley.retain.data.user

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import tench.wesley.retain.data.model.DatabaseKey

/**
 * A user of the back end; its data is stored under its [id].
 */
class RetainUser(
    val id: String,
    val userScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    val userLogger: Logger = LoggerFactory.getLogger(RetainUser::class.java)
) : DatabaseKey {
    override val key: String get() = id
}
