/*
 * Spring binds properties under the retain.data.sections prefix into this bean; the sections list
 * stays empty when none are set.
 */
package tench.wesley.retain.data.section.config

import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.stereotype.Component

@Component
@ConfigurationProperties(prefix = "retain.data.sections")
data class SectionConfiguration(
    var sections : List<String> = emptyList()
)
