package com.netease.cloudmusic.core.jsbridge.transfer

/**
 * One payload a bridge call declares: its identifier, length and encoding, and the entry's JSON
 * text.
 */
data class DataInfo(val identifier: String, val contentLength: Long, val encodeType: String, val raw: String)
