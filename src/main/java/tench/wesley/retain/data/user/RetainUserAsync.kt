/*
 * Runs a suspending block in the given scope and returns a Result; a thrown exception is caught
 * there and logged as an error naming the dispatcher.
 */
package tench.wesley.retain.data.user

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope

@PublishedApi
internal suspend fun <T> RetainUser.runAsyncTask(
    scope : CoroutineScope,
    dispatcher : CoroutineDispatcher,
    closure : suspend CoroutineScope.() -> T
) = scope.runCatching {
    closure()
}.onFailure { error ->
    userLogger.error("Exception executing user task on $dispatcher")
}
