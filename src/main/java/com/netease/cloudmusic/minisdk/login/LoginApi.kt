/*
 * Declares the Retrofit endpoints for anonymous login and for token refresh. Each endpoint comes
 * as a suspend function for coroutine callers and as a Call-returning twin that callers run with
 * execute(). The two twins of a pair post the same form fields to the same path.
 */
package com.netease.cloudmusic.minisdk.login

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import com.netease.cloudmusic.minisdk.login.bean.AccessToken
import com.netease.cloudmusic.minisdk.login.bean.LoginToken
import com.netease.cloudmusic.minisdkbase.network.retrofit.ApiResult

interface LoginApi {

    @FormUrlEncoded
    @POST("/openapi/music/basic/oauth2/login/anonymous")
    suspend fun anonymousLogin(
        @Field("clientId") clientId: String?
    ): ApiResult<LoginToken?>

    @FormUrlEncoded
    @POST("/openapi/music/basic/oauth2/login/anonymous")
    fun anonymousLoginSync(
        @Field("clientId") clientId: String?
    ): Call<ApiResult<LoginToken?>>

    /**
     * The refresh request carries the client secret alongside the refresh token, and a successful
     * result wraps an AccessToken rather than the LoginToken returned by anonymous login.
     */
    @FormUrlEncoded
    @POST("/openapi/music/basic/user/oauth2/token/refresh/v2")
    suspend fun refreshToken(
        @Field("clientId") clientId: String?,
        @Field("clientSecret") clientSecret: String?,
        @Field("refreshToken") refreshToken: String?
    ): ApiResult<AccessToken?>

    @FormUrlEncoded
    @POST("/openapi/music/basic/user/oauth2/token/refresh/v2")
    fun refreshTokenSync(
        @Field("clientId") clientId: String?,
        @Field("clientSecret") clientSecret: String?,
        @Field("refreshToken") refreshToken: String?
    ): Call<ApiResult<AccessToken?>>
}
