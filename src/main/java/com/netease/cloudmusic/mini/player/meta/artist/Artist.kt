/*
 * Holds an artist's id and name as a serializable IArtist, and converts between artists and
 * org.json data or a display string. parseArtistList calls parseArtist on each element of a
 * JSONArray and keeps only the artists that parse, while getMultiArtistNames joins the names of a
 * list into one string separated by "/".
 */
package com.netease.cloudmusic.mini.player.meta.artist

import java.io.Serializable
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Artist(id: String, name: String) : Serializable, IArtist {
    override var id: String = id
    override var name: String = name

    companion object ArtistCompanion {
        private const val serialVersionUID = -7269401170687474441L

        /**
         * 根据artist名字数组构造出多位歌手名称
         *
         * @param artists IArtist列表
         * @return 多位歌手名称
         */
        @JvmStatic
        fun getMultiArtistNames(artists: List<IArtist?>?): String {
            val names = mutableListOf<String>()
            if (artists == null || artists.isEmpty()) {
                return ""
            }
            artists.forEach {
                // Null entries are skipped without leaving an empty slot, so [A, null, B] gives
                // "A/B".
                it?.also { artist -> names.add(artist.name) }
            }
            return names.joinToString("/")
        }

        fun parseArtistList(jsonArray: JSONArray): List<IArtist> {
            val arrayList = ArrayList<IArtist>()
            val len = jsonArray.length()
            for (i in 0 until len) {
                try {
                    // getJSONObject throws if an element is not an object. The exception is caught
                    // here, so a bad element drops only that entry and the loop goes on.
                    val artist = parseArtist(jsonArray.getJSONObject(i))
                    artist?.also { arrayList.add(it) }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            return arrayList
        }

        @Throws(JSONException::class)
        fun parseArtist(json: JSONObject?): Artist? {
            if (json == null) {
                return null
            }
            val id = json.optString("id", "")
            // isNull is true for a missing key and for JSON null. Both cases become an empty name
            // instead of the text "null" that optString would give for a JSON null.
            val name = if (!json.isNull("name")) {
                json.optString("name", "")
            } else {
                ""
            }
            return Artist(id, name)
        }

    }
}
