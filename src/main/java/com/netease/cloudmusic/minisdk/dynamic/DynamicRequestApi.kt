/*
 * Retrofit calls whose full URL and parameters come from the caller, answered as raw bodies.
 */
package com.netease.cloudmusic.minisdk.dynamic

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.QueryMap
import retrofit2.http.Url

/**
 * The page's own requests, sent to the URL it names through the signed client. POST is
 * form-encoded so the signer packs the fields into bizContent.
 */
interface DynamicRequestApi {

    /**
     * Each map entry becomes a query parameter on the given URL.
     */
    @GET
    fun dynamicGet(
        @Url url: String,
        @QueryMap params: Map<String, @JvmSuppressWildcards Any>
    ): Call<ResponseBody>

    /**
     * Each map entry becomes a form field in the request body.
     */
    @FormUrlEncoded
    @POST
    fun dynamicPost(
        @Url url: String,
        @FieldMap params: Map<String, @JvmSuppressWildcards Any>
    ): Call<ResponseBody>
}
