/*
 * A ticket request takes its headers from getTicketHeaders and hands its response headers to
 * handleResponse; buildClientData serves each later request that spends a ticket.
 */
package jaldalix.optional.aweme

import android.util.Pair

/**
 * What the ticket code asks of the guard: the headers of a ticket request, the ticket data read from
 * its response, and the signed headers of a request that consumes a ticket.
 */
interface TicketGuardBridge {
    fun getTicketHeaders(): TicketHeaders

    fun handleResponse(request: TicketRequest, responseHeaders: List<Pair<String, String>>): TicketData?

    fun buildClientData(consumerRequest: ConsumerRequest): List<Pair<String, String>>?
}
