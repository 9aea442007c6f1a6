/*
 * Builds a role report event from a GameAccountRole and sends it through ICoreDataService.sendLog.
 * The object also works as a four-argument callback, and invoke just forwards to reportRole.
 * reportRole turns the role into JSON with Gson and adds game_user_id. When hasResult is true it
 * also adds result, fail_status and an optional reason, and the event name becomes
 * report_role_result instead of report_role_request. Any Throwable thrown while sending is caught
 * and logged, so callers never see a failure.
 */
package com.bytedance.ttgame.tob.optional.aweme.impl

import com.bytedance.ttgame.tob.common.host.base.api.core.ICoreDataService
import com.bytedance.ttgame.tob.common.host.framework.alog.ALogger
import com.bytedance.ttgame.tob.framework.service.common.ServiceManager
import com.bytedance.ttgame.tob.optional.aweme.api.GameAccountRole
import com.google.gson.Gson
import kotlin.jvm.functions.Function4
import org.json.JSONObject

/**
 * 角色上报方法，上报角色请求或上报结果
 */
class RoleReportFunction(val role: GameAccountRole, val gameUserId: String) :
    Function4<Boolean, Boolean, Int, String?, Unit> {
    override fun invoke(hasResult: Boolean, success: Boolean, failStatus: Int, reason: String?) {
        reportRole(hasResult, success, failStatus, reason)
    }

    fun reportRole(
        hasResult: Boolean = false,
        success: Boolean = false,
        failStatus: Int = 0,
        reason: String? = null,
    ) {
        // Gson output is parsed back into a JSONObject so that fields can be added, and each put
        // below replaces any key of the same name that Gson wrote.
        val gsonData = Gson().toJson(role)
        val obj = JSONObject(gsonData)
        //手动设置 game_user_id
        obj.put("game_user_id", gameUserId)

        if (hasResult) {
            obj.put("result", if (success) "success" else "fail")
            obj.put("fail_status", failStatus)
            if (reason != null) {
                obj.put("reason", reason)
            }
        }
        if (role.extra != null) {
            // extra is replaced by its toString text, so it is sent as one string whatever
            // structure Gson gave it.
            obj.put("extra", role.extra?.toString())
        }

        try {
            ServiceManager.getService(ICoreDataService::class.java)
                ?.sendLog(if (hasResult) "report_role_result" else "report_role_request", obj)
        } catch (t: Throwable) {
            ALogger.e("Aweme.GameRoleServiceImpl", "eventReport fail", t)
        }
    }
}
