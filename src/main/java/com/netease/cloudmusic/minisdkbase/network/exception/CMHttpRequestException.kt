/*
 * Marks HTTP request failures; when built from a cause, only its message is kept, not the cause
 * itself.
 */
package com.netease.cloudmusic.minisdkbase.network.exception

import androidx.annotation.Keep

@Keep
open class CMHttpRequestException : CMException {

    @Keep
    constructor(tipErrMsg: String) : super(tipErrMsg)

    @Keep
    constructor(cause: Throwable) : super(cause)
}
