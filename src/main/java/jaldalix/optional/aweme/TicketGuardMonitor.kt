/*
 * EventReporter calls onEvent with an event name and its parameters.
 */
package jaldalix.optional.aweme

import org.json.JSONObject

/** Receives the guard's monitoring events. */
interface TicketGuardMonitor {
    fun onEvent(event: String, obj: JSONObject)
}
