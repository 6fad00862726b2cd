/*
 * Wires RabbitMQ for the data module: a caching connection factory built from the
 * retain.data.rabbitmq properties, a durable queue bound to a topic exchange, a template that
 * sends with the simple message converter, and a listener container factory for batch consumers.
 * The queue and exchange names are fixed constants. The queue is bound with its own name as the
 * routing key, so messages sent to the exchange with key retain.data.queue land in it.
 */
package tench.wesley.retain.data.config

import org.springframework.amqp.core.AcknowledgeMode
import org.springframework.amqp.core.Binding
import org.springframework.amqp.core.BindingBuilder
import org.springframework.amqp.core.Queue
import org.springframework.amqp.core.TopicExchange
import org.springframework.amqp.rabbit.config.SimpleRabbitListenerContainerFactory
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory
import org.springframework.amqp.rabbit.connection.ConnectionFactory
import org.springframework.amqp.rabbit.core.RabbitTemplate
import org.springframework.amqp.support.converter.SimpleMessageConverter
import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
@ConfigurationProperties(prefix = "retain.data.rabbitmq")
class RabbitMQConfig(
    var hostName: String = "localhost",
    var username: String = "retain",
    var password: String = "retain",
    var port: Int = 5672,
    var batchSize: Int = 256,
    var batchTimeoutMillis: Long = 250L
) {

    @Bean
    fun rabbitConnectionFactory(): CachingConnectionFactory = CachingConnectionFactory(hostName).apply {
        setUsername(this@RabbitMQConfig.username)
        setPort(this@RabbitMQConfig.port)
        setPassword(this@RabbitMQConfig.password)
    }

    @Bean
    fun batchListenerFactory(rabbitConnectionFactory: ConnectionFactory): SimpleRabbitListenerContainerFactory =
        SimpleRabbitListenerContainerFactory().apply {
            setConnectionFactory(rabbitConnectionFactory)
            setBatchListener(true)
            setConsumerBatchEnabled(true)
            // With manual acknowledgement, listeners built from this factory must ack or nack each
            // batch themselves, or the messages stay outstanding.
            setAcknowledgeMode(AcknowledgeMode.MANUAL)
            setBatchSize(this@RabbitMQConfig.batchSize)
            setConcurrentConsumers(4)
            // Prefetch is 32 batches per consumer: with the default batchSize of 256 that is 8192
            // unacknowledged messages for each of the 4 consumers.
            setPrefetchCount(this@RabbitMQConfig.batchSize * 32)
            // Partial batches are released after batchTimeoutMillis, which is 250 ms by default.
            setBatchReceiveTimeout(batchTimeoutMillis)
        }

    @Bean
    fun queue(): Queue = Queue(QueueName, true)

    @Bean
    fun exchange(): TopicExchange = TopicExchange(ExchangeName)

    @Bean
    fun binding(myQueue: Queue, myExchange: TopicExchange): Binding =
        BindingBuilder.bind(myQueue).to(myExchange).with(QueueName)

    @Bean
    fun rabbitTemplate(rabbitConnectionFactory: ConnectionFactory): RabbitTemplate = RabbitTemplate(
        rabbitConnectionFactory
    ).apply {
        setMessageConverter(SimpleMessageConverter())
    }

    companion object {

        const val QueueName = "retain.data.queue"
        const val ExchangeName = "retain.data.rabbitmq"
    }
}
