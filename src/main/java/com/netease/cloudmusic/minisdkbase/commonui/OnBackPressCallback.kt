/*
 * Declares one back-press hook that returns a Boolean to its caller.
 */
package com.netease.cloudmusic.minisdkbase.commonui

interface OnBackPressCallback {
    fun onBackPressed(): Boolean
}
