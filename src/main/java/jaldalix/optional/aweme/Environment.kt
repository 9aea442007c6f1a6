/*
 * Chooses between inject mode and TicketDataStore by whether one class is on the classpath.
 */
package jaldalix.optional.aweme

import android.content.Context

/** Which engine the guard runs on. */
object Environment {
    private const val INJECT_CLASS = "com.bytedance.android.sdk.bdticketguard.TicketGuardInjectManager"

    /**
     * Looked up once, on first use, and kept for the process; the context given to isInjectEnabled
     * plays no part.
     */
    private val injectPresent by lazy {
        try {
            Class.forName(INJECT_CLASS)
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }

    /**
     * Inject mode (the guard's state kept in its own preferences, for the inject SDK to drive) is on
     * only when that SDK is in the app; otherwise TicketDataStore does the work.
     */
    @JvmStatic
    fun isInjectEnabled(context: Context): Boolean = injectPresent
}
