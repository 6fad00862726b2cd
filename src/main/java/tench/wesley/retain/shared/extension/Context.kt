package tench.wesley.retain.shared.extension

import org.springframework.context.ApplicationContext

/**
 * The running ApplicationContext; RetainDataComponent sets it when the context starts.
 */
lateinit var ctx: ApplicationContext
    internal set
