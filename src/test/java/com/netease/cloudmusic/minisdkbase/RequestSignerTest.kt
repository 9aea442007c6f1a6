/*
 * Checks the signing that the SDK's shared OkHttpClient applies to outgoing requests. A lazily
 * built copy of CMNetworkConfig.okHttpClient adds a last interceptor, which records the request
 * and answers 200 with "{}" without using the network. `sent` therefore holds the request after
 * the earlier interceptors have rewritten it. For POST forms and GET queries, the tests rebuild
 * the parameter map and check the common fields and the bizContent JSON. They also check that sign
 * verifies as SHA256withRSA over the other parameters, sorted by name and joined as key=value with
 * &.
 */
package com.netease.cloudmusic.minisdkbase

import com.netease.cloudmusic.minisdkbase.mmkv.CMSharedPreferences
import com.netease.cloudmusic.minisdkbase.network.config.CMNetworkConfig
import okhttp3.FormBody
import okhttp3.MediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.TestSdk
import java.security.Signature
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class RequestSignerTest {

    /**
     * Overwritten on every execute and read only after execute returns, so it always holds the
     * latest request.
     */
    private lateinit var sent: Request

    /** The SDK's own client, with the network replaced by a capture of what would leave. */
    private val client by lazy {
        // addInterceptor on newBuilder appends after the interceptors the SDK client already has,
        // so the captured request is the one they produced.
        CMNetworkConfig.okHttpClient.newBuilder().addInterceptor { chain ->
            sent = chain.request()
            Response.Builder().request(sent).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(ResponseBody.create(MediaType.parse("application/json"), "{}")).build()
        }.build()
    }

    @Before
    fun setUp() {
        TestSdk.attach()
        // A stored token is needed because assertSigned expects accessToken token-1 among the
        // parameters.
        CMSharedPreferences.putString("accessToken", "token-1")
    }

    /**
     * Checks the common fields, then rebuilds the signed text from every parameter except sign.
     * The values are used raw, not URL-encoded, so the signature must cover the raw values.
     */
    private fun assertSigned(params: Map<String, String>) {
        assertEquals("test-app", params["appId"])
        assertEquals("RSA_SHA256", params["signType"])
        assertTrue(params["timestamp"]!!.toLong() > 0)
        assertEquals(TestSdk.device.toJson().toString(), params["device"])
        assertEquals("token-1", params["accessToken"])
        // For example, accessToken=token-1, appId=test-app and bizContent={...} become
        // "accessToken=token-1&appId=test-app&bizContent={...}&..." in name order.
        val content = params.filterKeys { it != "sign" }.toSortedMap().entries.joinToString("&") { "${it.key}=${it.value}" }
        val verifier = Signature.getInstance("SHA256withRSA")
        verifier.initVerify(TestSdk.keyPair.public)
        verifier.update(content.toByteArray())
        assertTrue(verifier.verify(Base64.getDecoder().decode(params["sign"])))
    }

    @Test
    fun postMovesTheFieldsIntoBizContentAndSigns() {
        val body = FormBody.Builder().add("songId", "1").add("bitrate", "128").build()
        client.newCall(Request.Builder().url("http://localhost/api/x").post(body).build()).execute()

        val form = sent.body() as FormBody
        val params = (0 until form.size()).associate { form.name(it) to form.value(it) }
        // The exact key set shows that songId and bitrate no longer travel as separate form
        // fields.
        assertEquals(setOf("appId", "signType", "timestamp", "bizContent", "device", "accessToken", "sign"), params.keys)
        val bizContent = JSONObject(params["bizContent"]!!)
        assertEquals("1", bizContent.getString("songId"))
        assertEquals("128", bizContent.getString("bitrate"))
        assertSigned(params)
    }

    @Test
    fun getCarriesTheCommonParametersInItsQuery() {
        client.newCall(Request.Builder().url("http://localhost/api/y?q=a").build()).execute()

        val url = sent.url()
        // queryParameter returns the first value for a name, which is enough here because each
        // name appears once.
        val params = url.queryParameterNames().associateWith { url.queryParameter(it)!! }
        assertEquals("a", params["q"])
        assertEquals("a", JSONObject(params["bizContent"]!!).getString("q"))
        assertSigned(params)

        // A repeated name is signed with its last value, the one bizContent holds.
        client.newCall(Request.Builder().url("http://localhost/api/y?q=a&q=b&n=1").build()).execute()
        val repeated = sent.url()
        // associate keeps the last entry for a repeated key, so for q=a&q=b the map holds q=b, the
        // same value bizContent must carry.
        val last = (0 until repeated.querySize()).associate { repeated.queryParameterName(it) to repeated.queryParameterValue(it)!! }
        assertEquals("b", JSONObject(last["bizContent"]!!).getString("q"))
        assertSigned(last)
    }
}
