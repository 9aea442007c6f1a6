/*
 * EventReporter sends to monitor; TicketDataStore opens its preferences through
 * applicationContext.
 */
package jaldalix.optional.aweme

import android.content.Context

/** What the embedding app gives the guard at init. */
interface TicketGuardInitParam {
    val applicationContext: Context
    val logger: TicketGuardLogger
    val monitor: TicketGuardMonitor
}
