/*
 * A plain holder for one package row. The string fields start null and preload is off. state
 * starts at STATE_LISTED, so a package counts as unpacked only after something sets STATE_READY.
 */
package com.netease.cloudmusic.core.webcache.vo

/**
 * One row of the package table: a web-resource package, its archive and whether it is unpacked.
 */
class WebResInfo {
    var resID: String? = null
    var resVersion: String? = null
    var fullUrl: String? = null
    var fullMd5: String? = null
    var appID: String? = null

    /** STATE_LISTED or STATE_READY. */
    var state: Int = STATE_LISTED
    var isNeedPreload: Boolean = false

    companion object {
        /** Known from the package list, not (or not at this version) unpacked. */
        const val STATE_LISTED = 0

        /** Unpacked under common/ at resVersion. */
        const val STATE_READY = 1
    }
}
