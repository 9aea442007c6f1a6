/*
 * Passed with the response headers to TicketGuardBridge.handleResponse, which reads the ticket
 * data from them.
 */
package jaldalix.optional.aweme

/** A ticket request whose response the guard reads. */
interface TicketRequest {
    val path: String

    /** The cert the request carried, null or empty when it carried a CSR. */
    val requestCert: String?

    val type: String

    /** How long the request took, in milliseconds. */
    val duration: Long
}
