/*
 * An extension on any value, null included, backed by one Gson created once for the whole file.
 */
package com.netease.cloudmusic.mini.net.retrofit2

import com.google.gson.Gson

private val gson = Gson()

/**
 * Serialises any value with Gson; a `List<String>` gives `["1","2"]` and null gives `null`.
 */
fun Any?.toJson(): String = gson.toJson(this)
