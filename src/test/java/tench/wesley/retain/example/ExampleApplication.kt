/*
 * Defines the example data type, its schema, storage bean and coins lens, used by main and by the
 * tests. The schema is built from the @RetainSchema annotation on Stats: an eager active cache and
 * the survival and creative sections. main runs set, batch, update and transaction on one user,
 * then an update of the global data.
 */
package tench.wesley.retain.example

import arrow.optics.Lens
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.runApplication
import org.springframework.context.annotation.Import
import org.springframework.stereotype.Component
import tench.wesley.retain.data.annotation.AnnotatedSchema
import tench.wesley.retain.data.annotation.RetainSchema
import tench.wesley.retain.data.annotation.enable.RetainDataComponent
import tench.wesley.retain.data.model.Data
import tench.wesley.retain.data.schema.Schema
import tench.wesley.retain.data.section.DataSection
import tench.wesley.retain.data.storage.DataStorage
import tench.wesley.retain.data.storage.database.GlobalDatabase
import tench.wesley.retain.data.user.RetainUser
import tench.wesley.retain.data.user.accessors.batch
import tench.wesley.retain.data.user.accessors.get
import tench.wesley.retain.data.user.accessors.set
import tench.wesley.retain.data.user.accessors.transaction
import tench.wesley.retain.data.user.accessors.update
import tench.wesley.retain.shared.annotation.opt.DelicateRetainAPI

/**
 * A player's coins, kept per section.
 */
@RetainSchema(name = "example_stats", active = true, eager = true, sectioned = true, sections = ["survival", "creative"])
data class Stats(override val id: String, val coins: Int = 0) : Data

/**
 * Every schema setting comes from the annotation on Stats; new entries are made by its
 * constructor, with 0 coins.
 */
object StatsSchema : Schema<Stats> by AnnotatedSchema(Stats::class, ::Stats)

/**
 * The storage bean that the accessors and the batch listener find by schema name.
 */
@Component
class StatsStorage : DataStorage<Stats>(StatsSchema)

/**
 * Reads and replaces coins, copying the rest of Stats unchanged.
 */
val Coins: Lens<Stats, Int> = Lens(get = { it.coins }, set = { stats, coins -> stats.copy(coins = coins) })

/**
 * Importing RetainDataComponent brings in the library's beans.
 */
@SpringBootApplication
@Import(RetainDataComponent::class)
class ExampleApplication

/**
 * Runs each job on a new user's data in the survival section, then on the global data.
 */
@OptIn(DelicateRetainAPI::class)
fun main(args: Array<String>) = runBlocking {
    val context = runApplication<ExampleApplication>(*args)
    // A new user has no rows, so its coins start at 0.
    val user = RetainUser(UUID.randomUUID().toString())
    val survival = DataSection.Simple("survival")
    // await waits for the set to finish before it is read back.
    user.set(Coins, survival, 10).await()
    println("set: ${user.get(Coins, survival)}")
    // Prints 11 at once, from the pending batch, before the listener writes it.
    user.batch(Coins, survival) { this + 1 }
    println("batch: ${user.get(Coins, survival)}")
    // Starts from the pending 11, stores 16 and clears pending.
    println("update: ${user.update(Coins, survival) { it + 5 }}")
    // Doubles 16 inside the transaction and returns 32.
    println("transaction: ${user.transaction<Stats, Int>(survival) { update(Coins) { it * 2 }; get(Coins) }}")
    val global = context.getBean(GlobalDatabase::class.java).storage<Stats>()
    println("global: ${global.update(Coins) { it + 1 }}")
    // The update above already stored the batched value, so no write of it is left waiting only in
    // the queue at close.
    context.close()
}
