/*
 * Retrofit interface that posts an action and its content as a form-encoded record and returns an
 * ApiResult; BiLogger calls it from IO coroutines.
 */
package com.netease.cloudmusic.minisdkbase.log.bilog

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import com.netease.cloudmusic.minisdkbase.network.retrofit.ApiResult

internal interface BiLogApi {
    /**
     * Callers that leave out idEncryStraCode send the default strategy value.
     */
    @POST("/openapi/music/basic/common/data/record")
    @FormUrlEncoded
    suspend fun logBi(
        @Field("action") action: String,
        @Field("content") content: String,
        @Field("idEncryStraCode") idEncryStraCode: String = "general_id_strategy"
    ): ApiResult<Any>
}
