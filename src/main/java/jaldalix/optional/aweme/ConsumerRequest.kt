/*
 * Passed to TicketGuardBridge.buildClientData, which builds the signed headers from it.
 */
package jaldalix.optional.aweme

/** A request that consumes a ticket: the ticket value it targets and the path it calls. */
interface ConsumerRequest {
    val target: String
    val path: String
}
