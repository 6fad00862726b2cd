/*
 * Binds the retain.data.database properties onto url, username and password, falling back to a
 * local PostgreSQL default. It exposes a DataSource bean built from them and turns on JPA
 * repositories and transaction management.
 */
package tench.wesley.retain.data.config

import javax.sql.DataSource
import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.boot.jdbc.DataSourceBuilder
import org.springframework.context.annotation.Bean
import org.springframework.data.jpa.repository.config.EnableJpaRepositories
import org.springframework.stereotype.Component
import org.springframework.transaction.annotation.EnableTransactionManagement

@Component
@EnableJpaRepositories
@EnableTransactionManagement
@ConfigurationProperties(prefix = "retain.data.database")
data class DatabaseConfiguration(
    var url: String = "jdbc:postgresql://localhost:5432/retain",
    var username: String = "retain",
    var password: String = "retain"
) {

    @Bean
    fun dataSource(): DataSource = DataSourceBuilder.create()
        .driverClassName("org.postgresql.Driver")
        .url(url)
        .username(username)
        .password(password)
        .build()
}
