/*
 * Runs a suspending block in the given scope and discards the outcome; a thrown exception is
 * caught, logged with the dispatcher, and not rethrown.
 */
package tench.wesley.retain.data.user

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope

@PublishedApi
internal suspend fun RetainUser.runForgetTask(
    scope : CoroutineScope,
    dispatcher: CoroutineDispatcher,
    closure : suspend CoroutineScope.() -> Unit
) {
    scope.runCatching {
        closure()
    }.onFailure { error ->
        userLogger.error("Exception executing user task on $dispatcher")
    }
}
