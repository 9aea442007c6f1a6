/*
 * A base runtime exception that also keeps a user-facing tip message, which stays empty unless a
 * non-blank one is given.
 */
package com.netease.cloudmusic.minisdkbase.network.exception

import androidx.annotation.Keep

@Keep
open class CMException : RuntimeException {

    var tipErrMsg: String? = ""

    @Keep
    constructor(tipErrMsg: String) : super(tipErrMsg) {
        if (tipErrMsg.isNotBlank()) {
            this.tipErrMsg = tipErrMsg
        }
    }

    @Keep
    constructor() : super()

    @Keep
    constructor(e: Throwable) : this(e.message ?: "")
}
