/*
 * Acts as a ticket guard bridge that adds client CSR or certificate headers to provider requests,
 * reads the server-data header from their responses into TicketData, and builds signed client-data
 * headers for consumer requests. Every storage step picks one of two paths through
 * Environment.isInjectEnabled: inject mode keeps the certificate and tickets in this object's own
 * SharedPreferences, in-memory map and TicketGuardHelper key, and the other mode hands the work to
 * TicketDataStore. init must run first, because the preference, key-helper and logging code all
 * read the lateinit ticketGuardInitParam.
 */
package jaldalix.optional.aweme

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import android.util.Log
import android.util.Pair
import com.google.gson.Gson
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * A process-wide singleton, so every caller shares the same certificate, CSR, ticket map and init
 * state.
 */
object TicketGuardManager : TicketGuardBridge {

    private const val LOG_TAG = "bd-ticket-guard"
    private const val TAG = "TicketGuardManager"
    private const val CLASS_TAG = "TicketGuardManager"

    /**
     * Holds the set of ticket type keys, and each of those keys in turn maps to one TicketData
     * stored as JSON.
     */
    private const val SP_KEY_SAVED_TICKET_DATA = "sp_key_saved_ticket_data"
    /**
     * Read once by the init thread in inject mode and written by updateCert and clearCert.
     */
    private const val SP_KEY_CERT = "sp_key_cert"

    private const val SP_FILE_NAME = "sp_TicketGuardManager"

    /**
     * Touching this before init has assigned ticketGuardInitParam throws, since the property is
     * lateinit.
     */
    private val spLazy = lazy {
        ticketGuardInitParam.applicationContext.getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE)
    }
    private val gsonLazy = lazy { Gson() }
    private val keyHelperLazy = lazy { TicketGuardHelper(ticketGuardInitParam.applicationContext, TicketDataStore.ALIAS, TicketDataStore.SUBJECT) }
    private val ticketDataStoreLazy = lazy { TicketDataStore() }
    private val savedTicketDataLazy = lazy {
        // Restores the ticket data saved per type key by storeTicketData
        val savedTicketData = mutableMapOf<String, TicketData>()
        // With no saved key set the map starts empty, and a key whose JSON entry is missing is
        // skipped.
        sharedPreferences.getStringSet(SP_KEY_SAVED_TICKET_DATA, null)?.forEach { type ->
            sharedPreferences.getString(type, null)?.let {
                savedTicketData[type] = getGsonInstance().fromJson(it, TicketData::class.java)
            }
        }
        savedTicketData
    }

    /**
     * Ensures only one background init thread is ever started, however many times init is called.
     */
    private val initStarted = AtomicBoolean(false)
    /**
     * Guarded by its own monitor, because init can add to it while the init thread takes a
     * snapshot of it.
     */
    private val initCallbacks = mutableListOf<(Boolean) -> Unit>()

    lateinit var ticketGuardInitParam: TicketGuardInitParam
        private set

    /**
     * When true, logMessage sends output through the init param's logger; otherwise it writes to
     * Log.d.
     */
    var loggerEnabled: Boolean = false
        private set
    var initResult = false
        private set

    private val sharedPreferences: SharedPreferences
        get() = spLazy.value

    /**
     * Only the first call starts initialization. Later calls still replace the init param and
     * queue their callback, or call it at once when initialization has finished.
     */
    fun init(ticketGuardInitParam: TicketGuardInitParam, callback: ((Boolean) -> Unit)?) {
        this.ticketGuardInitParam = ticketGuardInitParam
        callback?.let {
            // Once initResult is true, the && short-circuits so nothing is queued and the callback
            // runs at once with true.
            val queued = synchronized(initCallbacks) { !initResult && initCallbacks.add(it) }
            if (!queued) it.invoke(initResult)
        }
        if (initStarted.compareAndSet(false, true)) {
            // Initialization runs once on a background thread and reports through the registered callbacks
            Thread {
                // A failed reflective init is only logged, so init still goes on to finish.
                tryInitInject()
                if (shouldUseInject()) {
                    // Only inject mode restores the certificate from preferences; the other mode
                    // loads it lazily through loadCsrAndCert.
                    cert = sharedPreferences.getString(SP_KEY_CERT, null)
                }
                // Set to true whether or not the inject init worked, and set before the callbacks
                // are notified so that later init calls invoke their callback directly.
                initResult = true
                notifyInitCallbacks()
            }.start()
        }
    }

    /**
     * Returns null until init has assigned the param at least once.
     */
    fun getTicketGuardService(): TicketGuardBridge? = if (this::ticketGuardInitParam.isInitialized) this else null

    private fun notifyInitCallbacks() {
        logMessage("init callback, initResult=$initResult")
        // The list is copied under the lock and the callbacks run outside it, so a callback does
        // not run while holding the monitor.
        synchronized(initCallbacks) { initCallbacks.toList() }.forEach {
            it.invoke(initResult)
        }
    }

    /**
     * Refreshes the CSR and certificate first, so the headers reflect the store's current values;
     * the header list is null when neither is usable.
     */
    override fun getTicketHeaders(): TicketHeaders {
        loadCsrAndCert()
        return TicketHeaders(cert, buildProviderHeaders(csr, cert))
    }

    /**
     * Assigned only from TicketDataStore, which means it stays at its last value, or null, in
     * inject mode.
     */
    @Volatile
    var csr: String? = null
        private set

    @Volatile
    var cert: String? = null
        private set

    /**
     * In inject mode the fields keep whatever init or updateCert last set.
     */
    private fun loadCsrAndCert() {
        if (shouldUseInject()) {
            return
        }
        (getTicketDataStoreInstance().loadCsrAndCert()).let {
            csr = it.first
            cert = it.second
        }
    }

    private fun shouldUseInject(): Boolean {
        return Environment.isInjectEnabled(ticketGuardInitParam.applicationContext)
    }

    private fun tryInitInject() {
        try {
            // A missing class or method, or a failure inside tryInit, is caught as an Exception
            // and logged.
            val injectClass = Class.forName("com.bytedance.android.sdk.bdticketguard.TicketGuardInjectManager")
            val initMethod = injectClass.getMethod("tryInit")
            initMethod.invoke(null)
        } catch (e: Exception) {
            logMessage(e.message ?: "")
        }
    }

    /**
     * The version header is always added first, and the result is null before init finishes or
     * when both the certificate and the CSR are empty. A certificate takes priority over a CSR.
     * For example, with a null cert and a CSR of "abc", the result is the version header plus a
     * client-csr header of "YWJj".
     */
    private fun buildProviderHeaders(requestCsr: String?, requestCert: String?): List<Pair<String, String>>? {
        var ret = true
        val providerHeaders = mutableListOf<Pair<String, String>>()
        providerHeaders.add(Pair("bd-ticket-guard-version", "1") )
        if (!initResult) {
            ret = false
            logMessage("getProviderHeaders: init failed")
        } else {
            logMessage("requestCsr=$requestCsr, requestCert=$requestCert")
            if (requestCert.isNullOrEmpty()) {
                if (!requestCsr.isNullOrEmpty()) {
                    val csr = Base64.encodeToString(requestCsr.toByteArray(), Base64.NO_WRAP)
                    providerHeaders.add(Pair("bd-ticket-guard-client-csr", csr))
                } else {
                    ret = false
                }
            } else {
                providerHeaders.add(Pair("bd-ticket-guard-client-cert", requestCert))
            }
        }
        if (ret) {
            logMessage("getProviderHeaders: success, headers=$providerHeaders")
            return providerHeaders
        } else {
            logMessage("getProviderHeaders: fail")
            return null
        }
    }

    override fun handleResponse(request: TicketRequest, responseHeaders: List<Pair<String, String>>): TicketData? {
        var ticketCert = request.requestCert
        var clientCert = ""
        var ticketData: TicketData? = null
        var decodedServerData = ""
        var logId = ""

        for (pair in responseHeaders) {
            if ("X-Tt-Logid".equals(pair.first, ignoreCase = true)) {
                logId = pair.second
            } else if ("Bd-Ticket-Guard-Server-Data".equals(pair.first, ignoreCase = true)) {
                // A value that is not valid Base64 or not valid JSON throws out of this method,
                // because nothing here catches it.
                val serverData = Base64.decode(pair.second.toByteArray(), Base64.DEFAULT).toString(Charsets.UTF_8)
                decodedServerData = serverData
                val serverDataJson = JSONObject(serverData)
                // A server-issued client_cert is adopted only when the request went out without a
                // certificate. It is Base64-encoded and then saved, and that encoded form is what
                // goes into the ticket below.
                if (request.requestCert.isNullOrEmpty()) {
                    clientCert = serverDataJson.optString("client_cert")
                    if (clientCert.isNotEmpty()) {
                        ticketCert = Base64.encodeToString(clientCert.toByteArray(), Base64.NO_WRAP)
                        saveCert(ticketCert)
                    }
                }
                // The type key is the Base64 of "path_type", so a later response for the same path
                // and type replaces the stored ticket. If several server-data headers appear, the
                // last one wins.
                ticketData = TicketData(
                    Base64.encodeToString(
                        "${request.path}_${request.type}".toByteArray(),
                        Base64.NO_WRAP
                    ),
                    serverDataJson.optString("ticket"),
                    serverDataJson.optString("ts_sign"),
                    ticketCert ?: ""
                )
                saveTicketData(ticketData)
            }
        }

        // decodedServerData stays empty when no server-data header was present.
        EventReporter.report(request.duration, request.requestCert.isNullOrEmpty(), clientCert.isNotEmpty(),
            request.path, decodedServerData, logId)

        return ticketData
    }

    /**
     * Returns null if no ticket is cached, if no certificate is found, or if signing fails;
     * otherwise it returns the client-data, client-cert and version headers in that order.
     */
    override fun buildClientData(consumerRequest: ConsumerRequest): List<Pair<String, String>>? {
        var ret = true
        val consumerHeaders = mutableListOf<Pair<String, String>>()
        var ticketData = getTicketDataForTarget(consumerRequest.target)
        if (ticketData == null) {
            logMessage("buildClientData: failed, for cache is empty")
            EventReporter.report(4001, "empty cached server_data", 0L, 0, consumerRequest.path)
            ret = false
        } else {
            var cert = ticketData.cert
            // A ticket saved without a certificate falls back to the current certificate field,
            // which loadCsrAndCert refreshes only outside inject mode.
            if (cert.isNullOrEmpty()) {
                loadCsrAndCert()
                cert = this.cert
            }
            if (cert.isNullOrEmpty()) {
                logMessage("buildClientData: failed, for cert is empty")
                EventReporter.report(4000, "empty client cert", 0L, 0, consumerRequest.path)
                ret = false
            } else {
                // The timestamp is in whole seconds, so 1700000000123 ms becomes 1700000000.
                val ts = System.currentTimeMillis() / 1000
                // The signed text lists ticket, path and timestamp in the same order that
                // req_content names them below.
                signWithPath("ticket=${ticketData.ticket}&path=${consumerRequest.path}&timestamp=$ts", path = consumerRequest.path).let {
                    if (it == null) {
                        ret = false
                    } else {
                        consumerHeaders.add(Pair("bd-ticket-guard-client-data", buildSignedPayload(tsSign = ticketData.tsSign, reqContent = "ticket,path,timestamp", reqSign = it, timestamp = ts)))
                        consumerHeaders.add(Pair("bd-ticket-guard-client-cert", cert))
                        consumerHeaders.add(Pair("bd-ticket-guard-version", "1"))
                    }
                }
            }
        }
        if (ret) {
            logMessage("buildClientData: success")
            return consumerHeaders
        } else {
            return null
        }
    }

    /**
     * Builds a JSON object with ts_sign, req_content, req_sign and a numeric timestamp, then
     * returns its text as Base64 without line breaks.
     */
    private fun buildSignedPayload(tsSign: String, reqContent: String, reqSign: String, timestamp: Long ): String {
        JSONObject().let {
            it.put("ts_sign", tsSign)
            it.put("req_content", reqContent)
            it.put("req_sign", reqSign)
            it.put("timestamp", timestamp)
            return Base64.encodeToString(it.toString().toByteArray(), Base64.NO_WRAP)
        }
    }

    private fun getTicketDataForTarget(target: String): TicketData? {
        if (shouldUseInject()) {
            return findTicketDataByTicket(target)
        } else {
            return getTicketDataStoreInstance().getTicketDataByTarget(target)
        }
    }

    /**
     * Scans the map linearly and returns the first entry whose ticket equals the argument, in the
     * map's insertion order; it returns null when nothing matches.
     */
    @Synchronized
    fun findTicketDataByTicket(ticket: String): TicketData? {
        logMessage("realGetTicketData start")
        val iterator = getSavedTicketMap().iterator()
        while (iterator.hasNext()) {
            val value = iterator.next().value
            if (value.ticket == ticket) {
                logMessage("realGetTicketData success")
                return value
            }
        }
        return null
    }

    private fun signWithPath(unsigned: String, path: String): String? {
        return if (shouldUseInject()) {
            signUnsigned(unsigned, path)
        } else {
            getTicketDataStoreInstance().signWithPath(unsigned, path)
        }
    }

    /**
     * Signs the UTF-8 bytes of the text with the helper's key and returns the Base64 signature, or
     * null when the helper returns null.
     */
    fun signUnsigned(unsigned: String, path: String) : String? {
        logMessage("realSign start")
        return getKeyHelper().sign(unsigned.toByteArray(), path)?.let { Base64.encodeToString(it,
            Base64.NO_WRAP) }
    }

    private fun saveCert(cert: String) {
        if (shouldUseInject()) {
            updateCert(cert)
        } else {
            getTicketDataStoreInstance().saveCert(cert)
        }
    }

    /**
     * The certificate is stored only if it matches the local key, and a mismatch is ignored apart
     * from the log line.
     */
    @Synchronized
    fun updateCert(base64Cert: String) {
        logMessage("realUpdateCert start")
        val isKeyMatch = getKeyHelper().isKeyMatch(Base64.decode(base64Cert, Base64.DEFAULT))
        logMessage("update cert to local, isKeyMatch=$isKeyMatch")

        if (isKeyMatch) {
            this.cert = base64Cert
            sharedPreferences.edit().putString(SP_KEY_CERT, base64Cert).apply()
        }
    }

    @Synchronized
    fun clearCert() {
        this.cert = null
        // Putting a null string removes the key from SharedPreferences, so the next init restores
        // no certificate.
        sharedPreferences.edit().putString(SP_KEY_CERT, null).apply()
    }

    private fun saveTicketData(ticketData: TicketData) {
        if (shouldUseInject()) {
            storeTicketData(ticketData)
        } else {
            getTicketDataStoreInstance().saveTicketData(ticketData)
        }
    }

    /**
     * The lazy map is loaded from preferences before the new entry is added, which means
     * previously saved types survive the rewrite of the key set. apply() writes to disk
     * asynchronously.
     */
    @Synchronized
    fun storeTicketData(ticketData: TicketData) {
        logMessage("realUpdateTicketData start")
        val updateJson = getGsonInstance().toJson(ticketData)
        getSavedTicketMap()[ticketData.type] = ticketData
        val editor = sharedPreferences.edit()
        editor.putString(ticketData.type, updateJson)
        editor.putStringSet(SP_KEY_SAVED_TICKET_DATA, getSavedTicketMap().keys)
        editor.apply()
    }

    /**
     * With logging routed to the init param's logger, this needs init to have run first.
     */
    fun logMessage(msg: String) {
        if (loggerEnabled) ticketGuardInitParam.logger.log(LOG_TAG, msg) else Log.d(LOG_TAG, msg)
    }

    private fun getGsonInstance(): Gson {
        return gsonLazy.value
    }

    private fun getTicketDataStoreInstance(): TicketDataStore {
        return ticketDataStoreLazy.value
    }

    private fun getSavedTicketMap(): MutableMap<String, TicketData> {
        return savedTicketDataLazy.value
    }

    /**
     * The helper is created once, using the alias and subject constants from TicketDataStore.
     */
    fun getKeyHelper(): TicketGuardHelper {
        return keyHelperLazy.value
    }
}
