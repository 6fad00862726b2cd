/*
 * Registers a Spring configuration that scans the tench.wesley.retain.data package and, once
 * Spring supplies the application context, stores it in the top-level ctx property from the shared
 * extension package.
 */
package tench.wesley.retain.data.annotation.enable

import org.springframework.context.ApplicationContext
import org.springframework.context.ApplicationContextAware
import org.springframework.context.annotation.ComponentScan
import org.springframework.context.annotation.Configuration
import tench.wesley.retain.shared.extension.ctx

@Configuration
@ComponentScan("tench.wesley.retain.data")
class RetainDataComponent : ApplicationContextAware {
    override fun setApplicationContext(applicationContext: ApplicationContext) {
        ctx = applicationContext
    }
}
