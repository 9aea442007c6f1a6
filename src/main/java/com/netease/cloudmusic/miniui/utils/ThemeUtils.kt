/*
 * Maps a theme code to its Theme; with DEFAULT(100) the only entry, every code, such as 7,
 * resolves to DEFAULT.
 */
package com.netease.cloudmusic.miniui.utils

/**
 * The mini player's themes by the code the game passes; any unknown code gets the default.
 */
object ThemeUtils {

    enum class Theme(val code: Int, val themeDesc: String) {
        DEFAULT(100, "default")
    }

    fun getThemeByCode(code: Int): Theme = Theme.values().firstOrNull { it.code == code } ?: Theme.DEFAULT
}
