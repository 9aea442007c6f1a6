/*
 * Checks that RoleReportFunction sends a request event and then one result event per call through
 * the host's ICoreDataService, which this test replaces to capture the events in order.
 */
package com.bytedance.ttgame.tob.optional.aweme.impl

import com.bytedance.ttgame.tob.common.host.base.api.core.ICoreDataService
import com.bytedance.ttgame.tob.framework.service.common.ServiceManager
import com.bytedance.ttgame.tob.optional.aweme.api.GameAccountRole
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RoleReportFunctionTest {

    @Test
    fun reportsTheRequestThenEachResultThroughTheHostLog() {
        val sent = mutableListOf<Pair<String, JSONObject>>()
        ServiceManager.registerService(ICoreDataService::class.java, ICoreDataService { event, obj -> sent += event to obj })
        // u9 comes back as game_user_id, and the extra map comes back as its toString text,
        // {lv=3}.
        val report = RoleReportFunction(GameAccountRole("r1", "Hero", "s1", "Server 1", mapOf("lv" to 3)), "u9")

        report.reportRole()
        // Calling the function itself reports a result. With the second flag false, the event says
        // fail and carries fail_status 5 and reason banned; with it true, the event says success
        // and no reason is written.
        report(true, false, 5, "banned")
        report(true, true, 0, null)

        assertEquals(listOf("report_role_request", "report_role_result", "report_role_result"), sent.map { it.first })
        val (request, fail, ok) = sent.map { it.second }
        assertEquals("r1", request.getString("role_id"))
        assertEquals("u9", request.getString("game_user_id"))
        assertEquals("{lv=3}", request.getString("extra"))
        assertFalse(request.has("result"))
        assertEquals("fail", fail.getString("result"))
        assertEquals(5, fail.getInt("fail_status"))
        assertEquals("banned", fail.getString("reason"))
        assertEquals("success", ok.getString("result"))
        assertFalse(ok.has("reason"))
    }
}
