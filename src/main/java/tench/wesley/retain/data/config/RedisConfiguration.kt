/*
 * Binds the retain.data.redis properties to host, port and password and builds a standalone
 * Lettuce connection factory from them. With caching enabled, it also builds a Redis-backed cache
 * manager, so Spring cache annotations store their entries in that Redis server.
 */
package tench.wesley.retain.data.config

import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.cache.annotation.EnableCaching
import org.springframework.context.annotation.Bean
import org.springframework.data.redis.cache.RedisCacheManager
import org.springframework.data.redis.connection.RedisConnectionFactory
import org.springframework.data.redis.connection.RedisPassword
import org.springframework.data.redis.connection.RedisStandaloneConfiguration
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory
import org.springframework.stereotype.Component

@Component
@EnableCaching
@ConfigurationProperties(prefix = "retain.data.redis")
data class RedisConfiguration(
    var hostName: String = "localhost",
    var port: Int = 6379,
    var password: String = "retain"
) {

    @Bean
    fun connectionFactory(): LettuceConnectionFactory = LettuceConnectionFactory(
        RedisStandaloneConfiguration().apply {
            hostName = this@RedisConfiguration.hostName
            port = this@RedisConfiguration.port
            password = RedisPassword.of(this@RedisConfiguration.password)
        }
    )

    @Bean
    fun redisCacheManager(redisConnectionFactory: RedisConnectionFactory): RedisCacheManager =
        RedisCacheManager.create(redisConnectionFactory)
}
