package jaldalix.optional.aweme

import android.util.Pair

/**
 * The cert sent with a ticket request (null when a CSR goes instead) and the headers to send, or
 * null when neither a cert nor a CSR could be had.
 */
data class TicketHeaders(val requestCert: String?, val providerHeaders: List<Pair<String, String>>?)
