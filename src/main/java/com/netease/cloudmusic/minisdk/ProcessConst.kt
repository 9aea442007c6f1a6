/*
 * Integer process ids: MAIN is 1, PLAY is 3, OTHER is 100.
 */
package com.netease.cloudmusic.minisdk

interface ProcessConst {

    companion object {
        const val MAIN = 0x01
        const val PLAY = MAIN + 2
        const val OTHER = 0x64
    }
}
