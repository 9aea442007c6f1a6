/*
 * Wraps a network call's outcome: status codes, a message, an exception marked transient and a
 * typed payload. Companion factories build success and failure results, and also re-type an
 * existing result.
 */
package com.netease.cloudmusic.minisdkbase.network.retrofit

import com.netease.cloudmusic.minisdkbase.network.exception.CMNetworkIOException

data class ApiResult<Data>(
    var code: Int = 200,

    var subCode: Int = 200,

    var message: String? = null,

    @Transient
    var exception: CMNetworkIOException? = null,

    var httpCode: Int = 200,

    var data: Data? = null,
) {

    companion object {
        fun <Data> success(data: Data?): ApiResult<Data> {
            return ApiResult(data = data)
        }

        /**
         * Code 0 falls outside 200..299, so isSuccess is false even without checking the
         * exception.
         */
        fun <Data> error(exception: CMNetworkIOException): ApiResult<Data> {
            return ApiResult(code = 0, exception = exception)
        }

        /**
         * Copies every status field except data, because the payload type differs, so the new
         * result's data is null.
         */
        fun <Data> fromResult(ret: ApiResult<*>): ApiResult<Data> {
            return ApiResult(
                code = ret.code,
                subCode = ret.subCode,
                message = ret.message,
                exception = ret.exception,
                httpCode = ret.httpCode,
            )
        }
    }

    fun isSuccess(): Boolean {
        return this.exception == null && code in 200..299
    }

    // subCode is left out of the string form
    override fun toString(): String {
        return "ApiResult(code=$code, message=$message, exception=$exception, httpCode=$httpCode, data=$data)"
    }
}
