package jaldalix.optional.aweme

/**
 * A ticket the server issued. type is the Base64 of "path_type" of the request that got it, tsSign
 * the server's signature that goes back with every consumer request, cert the Base64 PEM cert it was
 * issued for.
 */
data class TicketData(val type: String, val ticket: String, val tsSign: String, val cert: String?)
