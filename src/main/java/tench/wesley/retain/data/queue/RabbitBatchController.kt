/*
 * Sends each batched value of an entry to RabbitMQ and, when the listener gets the messages back,
 * writes them through the storage whose schema name matches the message header. publish records
 * the latest batch of each entry in pending. DataStorage reads pending to show batched values at
 * once, and compares against it in flush so that only the newest batch of an entry is written. The
 * schema, key, section and version headers carry what receive needs to rebuild a LoadablePayload
 * without the caller.
 */
package tench.wesley.retain.data.queue

import com.rabbitmq.client.Channel
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.springframework.amqp.core.Message
import org.springframework.amqp.core.MessageBuilder
import org.springframework.amqp.rabbit.annotation.RabbitListener
import org.springframework.amqp.rabbit.core.RabbitTemplate
import org.springframework.context.annotation.Lazy
import org.springframework.stereotype.Component
import tench.wesley.retain.data.config.RabbitMQConfig
import tench.wesley.retain.data.model.DatabaseKey
import tench.wesley.retain.data.repository.model.LoadablePayload
import tench.wesley.retain.data.repository.model.VersionedPayload
import tench.wesley.retain.data.schema.Schema
import tench.wesley.retain.data.section.DataSection
import tench.wesley.retain.data.section.OptionalDataSection
import tench.wesley.retain.data.storage.DataStorage

/**
 * [BatchController] on RabbitMQ: publishes each batch to the library's exchange and writes what its
 * queue delivers through the storage of the batch's schema.
 */
@Component
internal class RabbitBatchController(
    private val template: RabbitTemplate,
    @param:Lazy private val storages: List<DataStorage<*>>
) : BatchController {
    /**
     * Keyed by the storage's entry string; each publish replaces the entry's batch, so at most one
     * batch per entry is waiting here.
     */
    override val pending = ConcurrentHashMap<String, VersionedPayload<ByteArray>>()
    /**
     * Shared by every entry, so each batch gets a distinct version, e.g. three publishes give 1, 2
     * and 3; it is not the stored row version.
     */
    private val sequence = AtomicInteger()

    /**
     * The body sent is the encoded value itself; the message needs no other state to be stored
     * later.
     */
    override fun publish(entry: String, schema: Schema<*>, key: DatabaseKey, section: OptionalDataSection, payload: ByteArray) {
        val batch = VersionedPayload(sequence.incrementAndGet(), payload)
        template.send(
            RabbitMQConfig.ExchangeName,
            RabbitMQConfig.QueueName,
            MessageBuilder.withBody(payload)
                .setHeader(SchemaHeader, schema.name)
                .setHeader(KeyHeader, key.key)
                .setHeader(SectionHeader, section.section)
                .setHeader(VersionHeader, batch.version)
                .build()
        )
        // The newest batch wins: an earlier message of the same entry no longer equals this value,
        // so its flush writes nothing.
        pending[entry] = batch
    }

    /**
     * Acknowledges the batch once each message is written; when a write fails the batch stays unacknowledged.
     */
    @RabbitListener(queues = [RabbitMQConfig.QueueName], containerFactory = "batchListenerFactory")
    fun receive(messages: List<Message>, channel: Channel) = runBlocking {
        // Messages are handled in delivery order, one flush at a time, since runBlocking waits on
        // each suspend call before the next.
        messages.forEach { message ->
            val headers = message.messageProperties.headers
            // A message whose schema name matches no storage is passed over and is still covered
            // by the acknowledgement below.
            storages.firstOrNull { it.schema.name == headers[SchemaHeader] }?.flush(
                LoadablePayload(
                    versionedPayload = VersionedPayload(headers[VersionHeader] as Int, message.body),
                    key = DatabaseKey.Simple(headers[KeyHeader] as String),
                    section = (headers[SectionHeader] as String?)?.let(DataSection::Simple) ?: OptionalDataSection.None
                )
            )
        }
        // Multiple is true, so this one call acknowledges every delivery up to the last tag; it is
        // reached only if no flush threw.
        channel.basicAck(messages.last().messageProperties.deliveryTag, true)
    }

    /**
     * Header names written by publish and read back by receive; both sides must use the same four.
     */
    private companion object {
        const val SchemaHeader = "retain-schema"
        const val KeyHeader = "retain-key"
        const val SectionHeader = "retain-section"
        const val VersionHeader = "retain-version"
    }
}
