/*
 * Checks the ticket manager end to end under Robolectric against TestServer. It covers the guard
 * starting, client tickets being fetched, cached, cleared and mapped to error codes, and consumer
 * headers carrying a signature that the issued cert verifies. setUp installs a keystore provider
 * and the host and SDK ticket services before manager.init, then waits for the guard, so every
 * test starts with it running.
 */
package com.bytedance.sdk.open.aweme.openticket

import android.util.Base64
import com.bytedance.sdk.open.aweme.commonbase.net.OpenNetworkManager
import com.bytedance.sdk.open.aweme.core.OpenHostTicketService
import com.bytedance.sdk.open.aweme.core.OpenSdkTicketService
import com.bytedance.sdk.open.aweme.core.OpenServiceManager
import com.bytedance.sdk.open.aweme.init.DouYinSdkContext
import com.sun.net.httpserver.HttpExchange
import jaldalix.optional.aweme.TicketGuardManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.keystore.AndroidKeyStoreProvider
import testsupport.TestServer
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TicketManagerTest {
    private val manager get() = TicketManager.getInstance()

    /**
     * With a code the host answers success; with null it fails with code 7, which the manager
     * reports as errCode 41001.
     */
    private fun hostAnswers(code: String?) = OpenServiceManager.getInst().registerService(
        OpenHostTicketService::class.java,
        OpenHostTicketService { if (code != null) it.onSuccess(code) else it.onFail(7, "not logged in") })

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        // The value is discarded; only the access matters here.
        TestServer.baseUrl
        AndroidKeyStoreProvider.install()
        DouYinSdkContext.inst().setContext(app)
        hostAnswers("code-1")
        OpenServiceManager.getInst().registerService(OpenSdkTicketService::class.java, object : OpenSdkTicketService {})
        manager.init(app)
        val end = System.currentTimeMillis() + 5000
        // Init finishes in the background. This loop polls initResult every 10 ms for up to 5 s
        // and never fails by itself, leaving that to the first test's assertion.
        while (!TicketGuardManager.initResult && System.currentTimeMillis() < end) Thread.sleep(10)
    }

    @Test
    fun initStartsTheGuardAndItsInterceptorSignsRequestsNamingAKey() {
        assertTrue(TicketGuardManager.initResult)
        // A later init's callback is answered although the guard is already up.
        val again = ArrayBlockingQueue<Boolean>(1)
        TicketGuardManager.init(TicketGuardManager.ticketGuardInitParam) { again.put(it) }
        assertEquals(true, again.poll(5, TimeUnit.SECONDS))
        // Fetches a ticket for key-i, the client_key that the posted form names.
        val ticket = manager.getClientTicket("key-i").data
        var seen: HttpExchange? = null
        // The handler records the exchange and answers 200 with no body, shown by the length of
        // -1.
        TestServer.server.createContext("/ticket-echo") { seen = it; it.sendResponseHeaders(200, -1); it.close() }

        OpenNetworkManager.with(RuntimeEnvironment.getApplication())
            .postUrlEncode("https://open.invalid/ticket-echo", emptyMap(), mapOf("client_key" to "key-i"), false)

        // The client-data header is the Base64 of a JSON object whose req_content lists the signed
        // fields in order.
        val data = JSONObject(String(Base64.decode(seen!!.requestHeaders.getFirst("bd-ticket-guard-client-data"), 0)))
        assertEquals("ticket,path,timestamp", data.getString("req_content"))
        assertTrue(ticket.isNotEmpty())
    }

    @Test
    fun getsCachesAndClearsTheClientTicketAndAnswersErrorCodes() {
        val result = manager.getClientTicket("key-c")
        assertEquals(0, result.errCode)
        assertTrue(result.data.startsWith("tk."))
        assertEquals(result.data, manager.getCachedTicket("key-c"))
        manager.clearClientTicket("key-c")
        // After clearing, the cache answers an empty string, not null.
        assertEquals("", manager.getCachedTicket("key-c"))

        // An empty client key gives 40004; once the host service is re-registered to fail, a real
        // key gives 41001.
        assertEquals(40004, manager.getClientTicket("").errCode)
        hostAnswers(null)
        assertEquals(41001, manager.getClientTicket("key-c").errCode)
    }

    @Test
    fun consumerHeadersCarryASignatureTheIssuedCertVerifies() {
        manager.clearClientTicket("key-h")
        val result = manager.requestConsumerHeaders("key-h", "/api/x")

        val headers = result.data.associate { it.first to it.second }
        // associate keeps insertion order, so this also checks the order in which the headers
        // come.
        assertEquals(listOf("bd-ticket-guard-client-data", "bd-ticket-guard-client-cert", "bd-ticket-guard-version"),
            headers.keys.toList())
        assertEquals("1", headers["bd-ticket-guard-version"])
        val cert = CertificateFactory.getInstance("X.509")
            .generateCertificate(Base64.decode(headers["bd-ticket-guard-client-cert"], 0).inputStream()) as X509Certificate
        // The subject is compared as a set, so the order of names in the subject string does not
        // matter.
        assertEquals(setOf("CN=client", "OU=open-sdk", "O=bd-ticket-guard", "C=CN"), cert.subjectX500Principal.name.split(",").toSet())
        val data = JSONObject(String(Base64.decode(headers["bd-ticket-guard-client-data"], 0)))
        assertTrue(data.getString("ts_sign").startsWith("ts.1."))
        // Rebuilds the signed text in req_content's order, as ticket=<cached
        // ticket>&path=/api/x&timestamp=<client-data timestamp>, then verifies req_sign with the
        // cert's public key using SHA256withECDSA.
        val signed = "ticket=${manager.getCachedTicket("key-h")}&path=/api/x&timestamp=${data.getLong("timestamp")}"
        val verifier = Signature.getInstance("SHA256withECDSA").apply { initVerify(cert); update(signed.toByteArray()) }
        assertTrue(verifier.verify(Base64.decode(data.getString("req_sign"), 0)))
    }
}
