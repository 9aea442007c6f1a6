/*
 * Carries an error to SDK callbacks; with no arguments, code is -1 and everything else null.
 */
package com.netease.cloudmusic.minisdkbase.network.retrofit

/**
 * An error handed to SDK callbacks: the cause, its code, message and the server's subCode.
 */
class ERROR(
    exception: Throwable? = null,
    val code: Int = -1,
    msg: String? = null,
    val subCode: Int? = null
) {
    val error: Throwable? = exception
    val message: String? = msg

    override fun toString(): String = "ERROR(code=$code, subCode=$subCode, message=$message, error=$error)"
}
