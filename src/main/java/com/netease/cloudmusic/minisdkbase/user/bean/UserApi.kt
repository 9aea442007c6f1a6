/*
 * Declares one suspending Retrofit POST call that returns the user Profile wrapped in ApiResult.
 */
package com.netease.cloudmusic.minisdkbase.user.bean

import retrofit2.http.POST
import com.netease.cloudmusic.minisdkbase.network.retrofit.ApiResult

/**
 * Expose user/account apis
 */
interface UserApi {
    @POST("/openapi/music/basic/user/profile/get/v2")
    suspend fun fetchUserDetail(): ApiResult<Profile>
}
