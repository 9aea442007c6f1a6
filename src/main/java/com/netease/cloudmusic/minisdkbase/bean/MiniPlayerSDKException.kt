/*
 * An exception carrying only a message, which may be null.
 */
package com.netease.cloudmusic.minisdkbase.bean

class MiniPlayerSDKException(message: String?) : Exception(message)
