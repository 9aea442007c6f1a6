/*
 * An album's id and name, both nullable, compared by value.
 */
package com.netease.cloudmusic.minisdk.model

data class SdkAlbum(val id: String?, val name: String?)
