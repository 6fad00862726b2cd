package tench.wesley.retain.data.annotation.enable

import org.springframework.context.annotation.ComponentScan
import org.springframework.context.annotation.Configuration

/**
 * Importing this registers every bean found under tench.wesley.retain.data.
 */
@Configuration
@ComponentScan("tench.wesley.retain.data")
class RetainDataComponent
