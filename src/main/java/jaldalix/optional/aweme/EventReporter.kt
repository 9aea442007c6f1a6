/*
 * Each report overload fixes an event name and its parameter keys, then hands them to send. send
 * builds one JSONObject and passes it to the monitor held in the manager's init param. The
 * overloads differ only by parameter types and count, so the argument list alone picks the event.
 */
package jaldalix.optional.aweme

import android.util.Log
import org.json.JSONObject

/**
 * Turns each step of the guard (ticket response, key pair, key level, CSR, signing, cert check) into
 * a monitoring event for the embedding app's TicketGuardMonitor. Before init there is no monitor and
 * events are dropped.
 */
object EventReporter {
    private const val EVENT_TICKET_RESPONSE = "bd_ticket_guard_ticket_response"
    private const val EVENT_CONSUMER = "bd_ticket_guard_consumer"
    private const val EVENT_KEY_PAIR = "bd_ticket_guard_key_pair"
    private const val EVENT_KEY_LEVEL = "bd_ticket_guard_key_level"
    private const val EVENT_CSR = "bd_ticket_guard_csr"
    private const val EVENT_CERT_VERIFY = "bd_ticket_guard_cert_verify"

    /** A ticket response was read; serverDataOrErr is the decoded server data, empty when none came. */
    @JvmStatic
    fun report(duration: Long, noRequestCert: Boolean, gotNewCert: Boolean, path: String,
               serverDataOrErr: String, logId: String) {
        send(EVENT_TICKET_RESPONSE, "duration" to duration, "no_request_cert" to noRequestCert,
            "got_new_cert" to gotNewCert, "path" to path, "server_data" to serverDataOrErr, "log_id" to logId)
    }

    /** A consumer-header step: 0 ok, 4000 no cert, 4001 no ticket data, 4002 no private key, 4003 signing error. */
    @JvmStatic
    fun report(errCode: Int, errMsg: String?, duration: Long, retry: Int, pathOrAction: String) {
        // errMsg goes in as given here, while the other events turn a Throwable into its full
        // stack trace text with Log.getStackTraceString.
        send(EVENT_CONSUMER, "err_code" to errCode, "err_msg" to errMsg, "duration" to duration,
            "retry" to retry, "path" to pathOrAction)
    }

    /** A key pair was made (isCreate) or loaded; errCode 0 ok, -1 failed. */
    @JvmStatic
    fun report(keyLevel: Int, errCode: Int, err: Throwable?, duration: Long, isCreate: Boolean, retry: Int) {
        // With errCode -1 and a throwable, the failure's stack trace goes under err_msg; with
        // errCode 0 and a null err, only the other five keys are sent.
        send(EVENT_KEY_PAIR, "key_level" to keyLevel, "err_code" to errCode, "err_msg" to err?.let(Log::getStackTraceString),
            "duration" to duration, "is_create" to isCreate, "retry" to retry)
    }

    /** A CSR was built: 0 ok, 3000 no key pair, 3001 build error. */
    @JvmStatic
    fun report(errCode: Int, err: Throwable?, retry: Int) {
        send(EVENT_CSR, "err_code" to errCode, "err_msg" to err?.let(Log::getStackTraceString), "retry" to retry)
    }

    /** The key's security level was read (0 when it could not be). */
    @JvmStatic
    fun report(level: Int, err: Throwable?) {
        // Only arity separates this from the CSR overload: report(0, null) sends
        // bd_ticket_guard_key_level with key_level 0, while adding a third int argument turns the
        // call into a CSR event instead.
        send(EVENT_KEY_LEVEL, "key_level" to level, "err_msg" to err?.let(Log::getStackTraceString))
    }

    /** A cert did not verify against the local private key. */
    @JvmStatic
    fun reportVerifyFailure() {
        send(EVENT_CERT_VERIFY, "result" to "fail")
    }

    private fun send(event: String, vararg params: Pair<String, Any?>) {
        if (TicketGuardManager.getTicketGuardService() == null) {
            return
        }
        val obj = JSONObject()
        // In org.json, put with a null value removes the key, so a null err or errMsg leaves
        // err_msg out of the event rather than writing a JSON null.
        params.forEach { (key, value) -> obj.put(key, value) }
        TicketGuardManager.ticketGuardInitParam.monitor.onEvent(event, obj)
    }
}
