package tench.wesley.retain.shared.annotation.opt

/**
 * Marks the user data accessors: a caller opts in to use them.
 */
@RequiresOptIn(message = "Accesses a user's data directly; opt in with @OptIn(DelicateRetainAPI::class)")
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION)
annotation class DelicateRetainAPI
