/*
 * Integer status codes that mark a transfer as partly arrived or complete.
 */
package com.netease.cloudmusic.core.jsbridge

class TransferStatus {
    companion object {
        const val PARTIAL_ARRIVED = 1
        const val COMPLETE = 2
    }
}
