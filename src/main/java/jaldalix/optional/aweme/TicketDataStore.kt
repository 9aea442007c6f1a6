/*
 * Keeps the guard's key pair state, cert and tickets in one preferences file across restarts.
 * loadCsrAndCert supplies the CSR or the stored cert for a ticket request, and saveCert and
 * saveTicketData keep what came back. getTicketDataByTarget and signWithPath serve the requests
 * that spend a ticket, and ensureKeyPair loads or makes the key pair on first need.
 */
package jaldalix.optional.aweme

import android.content.Context
import android.util.Base64
import android.util.Pair
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * The guard's own engine when inject mode is off: the key pair (through the manager's
 * TicketGuardHelper), its CSR, the cert the server issued for it and the ticket data, kept in
 * preferences across restarts.
 */
class TicketDataStore {

    companion object {
        /** The keystore alias of the guard's key pair. */
        const val ALIAS = "bd_ticket_guard_client"

        /** The X.500 subject of the guard's CSR. */
        @JvmField
        val SUBJECT: String = TicketGuardHelper.buildSubject("CN", "bd-ticket-guard", "open-sdk", "client")

        private const val SP_FILE_NAME = "sp_TicketDataStore"
        private const val SP_KEY_CERT = "sp_key_cert"
        private const val SP_KEY_TICKET_DATA = "sp_key_ticket_data"
    }

    private val gson = Gson()
    private val helper: TicketGuardHelper
        get() = TicketGuardManager.getKeyHelper()
    /**
     * The manager's init param is read once, when the store is built.
     */
    private val prefs = TicketGuardManager.ticketGuardInitParam.applicationContext
        .getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE)

    /** Ticket data by type key. */
    private val ticketData: MutableMap<String, TicketData> =
        prefs.getString(SP_KEY_TICKET_DATA, null)
            ?.let { gson.fromJson<MutableMap<String, TicketData>>(it, object : TypeToken<MutableMap<String, TicketData>>() {}.type) }
            ?: mutableMapOf()

    /**
     * Once set, csr is kept for the life of the store, because loadCsrAndCert builds it only while
     * it is still null.
     */
    @Volatile
    private var csr: String? = null

    /** Loads the stored key pair, or makes one when there is none; false when neither works. */
    private fun ensureKeyPair(): Boolean {
        // A valid pair is used as is. Otherwise a stored pair is loaded first, and a new pair is
        // generated only when that still leaves no valid one; with no stored pair, the load is
        // skipped.
        if (!helper.hasValidKeyPair()) {
            if (helper.hasKeyPair()) {
                helper.loadKeyPairWithRetry()
            }
            if (!helper.hasValidKeyPair()) {
                helper.generateKeyPairWithRetry()
            }
        }
        return helper.hasValidKeyPair()
    }

    /** The CSR PEM of the key pair (null when there is no pair) and the stored cert (Base64 of PEM). */
    @Synchronized
    fun loadCsrAndCert(): Pair<String?, String?> {
        // Through short-circuiting, ensureKeyPair runs only while csr is null. If it fails, csr
        // stays null and the next call tries again; the cert is re-read from preferences on every
        // call.
        if (csr == null && ensureKeyPair()) {
            csr = helper.csr
        }
        return Pair(csr, prefs.getString(SP_KEY_CERT, null))
    }

    /** The ticket data whose ticket value is target, or whose type key is. */
    @Synchronized
    fun getTicketDataByTarget(target: String): TicketData? =
        ticketData.values.firstOrNull { it.ticket == target } ?: ticketData[target]

    /** Base64 (no wrap) of the key pair's signature over unsigned, or null when signing fails. */
    fun signWithPath(unsigned: String, path: String): String? {
        if (!ensureKeyPair()) {
            return null
        }
        // toByteArray encodes as UTF-8, and NO_WRAP keeps the Base64 on one line.
        return helper.sign(unsigned.toByteArray(), path)?.let { Base64.encodeToString(it, Base64.NO_WRAP) }
    }

    /** Keeps the cert (Base64 of PEM) only when it was issued for the local key pair. */
    @Synchronized
    fun saveCert(cert: String) {
        // Without a usable key pair, or when the cert does not match it, nothing is written and
        // any earlier cert stays.
        if (ensureKeyPair() && helper.isKeyMatch(Base64.decode(cert, Base64.DEFAULT))) {
            prefs.edit().putString(SP_KEY_CERT, cert).apply()
        }
    }

    /** Stores the ticket data under its type key, replacing the previous one of that type. */
    @Synchronized
    fun saveTicketData(ticketData: TicketData) {
        // There is one entry per type, so a second ticket of the same type replaces the first; the
        // whole map is re-serialized and written asynchronously by apply.
        this.ticketData[ticketData.type] = ticketData
        prefs.edit().putString(SP_KEY_TICKET_DATA, gson.toJson(this.ticketData)).apply()
    }
}
