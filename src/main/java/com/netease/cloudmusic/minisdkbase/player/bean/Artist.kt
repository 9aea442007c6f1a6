/*
 * Artist metadata with a numeric type; the isType helpers compare that type with the companion
 * constants 1 to 3.
 */
package com.netease.cloudmusic.minisdkbase.player.bean

data class Artist(val id: String, val name: String?,
                  val transName: String? = "",
                  val coverImgUrl: String? = "",
                  val type: Int = 0
    ) {

    /**
     * The default type 0 matches none of these constants, so all three checks return false for it.
     */
    companion object {
        const val TYPE_MALE_SINGER = 1
        const val TYPE_FEMALE_SINGER = 2
        const val TYPE_BAND = 3
    }

    fun isTypeBand(): Boolean {
        return type == TYPE_BAND
    }

    fun isTypeFemaleSinger(): Boolean {
        return type == TYPE_FEMALE_SINGER
    }

    fun isTypeMaleSinger(): Boolean {
        return type == TYPE_MALE_SINGER
    }
}
