/*
 * Checks that the example application's retain data settings reach each service it connects to.
 * The database name, a live RabbitMQ channel, a Redis ping and the section list each show that one
 * setting took effect.
 */
package tench.wesley.retain.data

import javax.sql.DataSource
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.amqp.rabbit.core.RabbitTemplate
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.data.redis.connection.RedisConnectionFactory
import tench.wesley.retain.data.section.config.SectionConfiguration
import tench.wesley.retain.example.ExampleApplication

@SpringBootTest(classes = [ExampleApplication::class])
class RetainDataComponentTest @Autowired constructor(
    private val dataSource: DataSource,
    private val rabbit: RabbitTemplate,
    private val redis: RedisConnectionFactory,
    private val sections: SectionConfiguration
) {
    @Test
    fun `the retain data properties take effect`() {
        // The catalog is the database the data source connects to.
        assertEquals("test", dataSource.connection.use { it.catalog })
        // The library's default credentials would be refused by RabbitMQ and Redis here
        assertTrue(rabbit.execute { it.isOpen })
        assertEquals("PONG", redis.connection.use { it.ping() })
        // The same two sections the Stats annotation lists.
        assertEquals(listOf("survival", "creative"), sections.sections)
    }
}
