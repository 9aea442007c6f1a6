package com.netease.cloudmusic.core.jsbridge

/**
 * What the transfer module writes a declared payload's parts into.
 */
typealias DataReceiver = TransferSession
