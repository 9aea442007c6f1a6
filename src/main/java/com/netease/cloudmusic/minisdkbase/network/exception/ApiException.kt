/*
 * Turns API failures into exceptions carrying a code, sub-code and message, and maps low-level
 * throwables to short error labels. The primary constructor derives the message from code,
 * sub-code and message. The secondary constructor builds it from the code and the cause's type,
 * then attaches the cause. Companion checks test any throwable for the IO and not-found codes.
 */
package com.netease.cloudmusic.minisdkbase.network.exception

import androidx.annotation.Keep
import java.io.IOException
import java.net.ConnectException
import java.net.ProtocolException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import org.json.JSONException

/**
 * Default message example: code 1406, subCode 10007 and msg "x" give "1406(10007):x".
 */
@Keep
class ApiException @JvmOverloads constructor(
    val code: Int,
    val subCode: Int,
    val msg: String,
    tipErrMsg: String = "${code}($subCode):$msg"
) :
    CMHttpRequestException(
        tipErrMsg
    ) {
    interface CODE {
        companion object CodeValues {
            const val SERVER_ERR = 1
            const val IO_ERR = 2
            const val NOT_FOUND = 3
        }
    }

    companion object ExceptionMapper {
        /**
         * First match wins, so ConnectException precedes its superclass SocketException and
         * IOException stays last for other IO errors; null yields an empty label.
         */
        fun errorTypeName(t: Throwable?): String {
            return if (t == null) {
                ""
            } else when (t) {
                is JSONException -> {
                    "error: json"
                }
                is SocketTimeoutException -> {
                    // A timeout whose message contains "connect" maps to "error: ct"; any other,
                    // including a null message, maps to "error: st".
                    if (t.message?.contains("connect") == true) {
                        "error: ct"
                    } else {
                        "error: st"
                    }
                }
                is ConnectException -> {
                    "error: conn"
                }
                is ProtocolException -> {
                    "error: protocol"
                }
                is SocketException -> {
                    "error: socket"
                }
                is SSLException -> {
                    "error: ssl"
                }
                is UnknownHostException -> {
                    "error: unkonwnhost"
                }
                is IOException -> {
                    "error: io"
                }
                else -> {
                    "error: unknown"
                }
            }
        }

        fun describe(code: Int, t: Throwable?): String {
            return "code: $code, ${errorTypeName(t)}"
        }

        /**
         * True only for an ApiException with code IO_ERR; a plain IOException returns false.
         */
        fun isIoError(t: Throwable?): Boolean {
            if (t != null) {
                return t is ApiException && (t.code == CODE.CodeValues.IO_ERR)
            }
            return false
        }

        fun isNotFound(t: Throwable?): Boolean {
            if (t != null) {
                return t is ApiException && (t.code == CODE.CodeValues.NOT_FOUND)
            }
            return false
        }
    }

    @Keep
    constructor(code: Int, subCode: Int, msg: String, t: Throwable?) : this(
        code,
        subCode,
        msg,
        ExceptionMapper.describe(code, t)
    ) {
        // For example, code 2 with a connect timeout yields the message "code: 2, error: ct" and
        // keeps the timeout as cause.
        initCause(t)
    }
}
