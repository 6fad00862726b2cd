package tench.wesley.retain.data.queue

/**
 * Controller over the batching states for querying the database.
 */
internal interface BatchController {

}
