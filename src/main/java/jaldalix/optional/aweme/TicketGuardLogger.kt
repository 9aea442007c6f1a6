/*
 * Takes one log line as a tag and a message.
 */
package jaldalix.optional.aweme

interface TicketGuardLogger {
    fun log(tag: String, msg: String)
}
