/*
 * Helpers between the client and a remote PlayController. catchRemote and wrapPlayController turn
 * a RemoteException into a null result, and sendMessageToService packs a message into a controller
 * call. The map functions translate mode, state and player-type codes, and turn songs into JSON.
 */
package com.netease.cloudmusic.mini.player.rpc

import android.os.RemoteException
import com.netease.cloudmusic.mini.net.retrofit2.toJson
import com.netease.cloudmusic.mini.player.aidl.PlayController
import com.netease.cloudmusic.miniplayer.SerializableParcel
import java.io.Serializable
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Returns the task's result. On a RemoteException it prints the trace, calls onRemoteException and
 * returns null. Other exceptions still propagate.
 */
fun <T> catchRemote(task: () -> T?, onRemoteException: ((RemoteException) -> Unit)? = null): T? {
    return try {
        task.invoke()
    } catch (e: RemoteException) {
        e.printStackTrace()
        onRemoteException?.invoke(e)
        null
    }
}

@Throws(JSONException::class)
fun getJSONWithRpcSong(rpcSong: RpcSong): JSONObject {
    // Unlike mapRPCSongToJson, this keeps the whole toJson output and lets JSONException reach the
    // caller.
    return JSONObject(rpcSong.toJson())
}

fun mapRPCSongToJson(rpcSong: RpcSong): JSONObject {
    // Any exception discards the partial object and returns an empty JSONObject.
    try {
        val json = JSONObject()
        json.put("songId", rpcSong.songId)
        json.put("songName", rpcSong.songName)
        json.put("coverImgUrl", rpcSong.coverImgUrl)
        json.put("playbackDuration", rpcSong.duration)
        json.put("vipPlayFlag", rpcSong.vipPlayFlag)
        json.put("liked", rpcSong.liked)
        rpcSong.album?.also {
            val album = JSONObject()
                .put("id", it.id)
                .put("name", it.name)
            json.put("album", album)
        }
        rpcSong.artists?.also {
            val artistList = JSONArray()
            it.forEach { artist ->
                artistList.put(
                    JSONObject()
                        .put("id", artist.id)
                        .put("name", artist.name)
                )
            }
            json.put("artists", artistList)
        }

        json.put("playMaxBr", rpcSong.playMaxBr)
        json.put("playFlag", rpcSong.playFlag)
        json.put("extraInfo", rpcSong.extraInfo)

        rpcSong.freeTrailPrivilegeVO?.also { privilege ->
            val privilegeJSON = JSONObject()
            privilegeJSON.put("cannotListenReason", privilege.cannotListenReason)
            privilegeJSON.put("resConsumable", privilege.resConsumable)
            privilegeJSON.put("userConsumable", privilege.userConsumable)
            json.put("freeTrialPrivilege", privilegeJSON)
        }

        // A null songFee is stored as 0, so the key is always present.
        val songFeeStore: Int = rpcSong.songFee ?: 0
        json.put("songFee",songFeeStore)
        return json
    } catch (e: Exception) {
        return JSONObject()
    }
}

/**
 * Any code other than 1, 2 or 3 falls back to LOOP.
 */
fun mapRpcPlayMode(mode: Int): PlayMode {
    return when (mode) {
        1 -> PlayMode.ORDER
        2 -> PlayMode.RANDOM
        3 -> PlayMode.ONE_LOOP
        else -> PlayMode.LOOP
    }
}

fun mapRpcPlayState(state: Int): PlayState {
    // 4, 5 and unknown values read as IDLE, while 6, 7 and 8 all read as BUFFERING.
    return when (state) {
        0 -> PlayState.IDLE
        1 -> PlayState.STOPPED
        2 -> PlayState.PAUSED
        3 -> PlayState.PLAYING

        6,
        7,
        8 -> PlayState.BUFFERING
        else -> PlayState.IDLE
    }
}

fun mapRpcPlayType(type: String): Int {
    // Unknown strings also give 6, so UNKNOWN comes back from mapRpcPlayerType(Int) as PR_RADIO.
    return when (type) {
        PlayerType.MUSIC.value -> 2
        PlayerType.PR_RADIO.value -> 6
        else -> 6
    }
}

fun mapRpcPlayerType(type: Int): PlayerType {
    return when (type) {
        2 ->
            PlayerType.MUSIC
        6 ->
            PlayerType.PR_RADIO
        else -> PlayerType.UNKNOWN
    }
}

fun mapRpcPlayerType(type: String): PlayerType {
    return when (type) {
        PlayerType.MUSIC.value ->
            PlayerType.MUSIC
        PlayerType.PR_RADIO.value ->
            PlayerType.PR_RADIO
        else -> PlayerType.UNKNOWN
    }
}

/**
 * LOOP maps to 6, which mapRpcPlayMode turns back into LOOP only through its fallback. The other
 * three modes round-trip exactly.
 */
fun PlayMode.mapToInt(): Int = when (this) {
    PlayMode.LOOP -> 6
    PlayMode.ORDER -> 1
    PlayMode.ONE_LOOP -> 3
    PlayMode.RANDOM -> 2
}

fun mapToPlayMode(mode: String): PlayMode {
    return when (mode) {
        PlayMode.LOOP.value -> PlayMode.LOOP
        PlayMode.ORDER.value -> PlayMode.ORDER
        PlayMode.RANDOM.value -> PlayMode.RANDOM
        PlayMode.ONE_LOOP.value -> PlayMode.ONE_LOOP
        else -> PlayMode.LOOP
    }
}

/**
 * Wraps obj in SerializableParcel and sends it with what, arg1 and arg2. It does nothing when
 * playController is null, and a RemoteException is only printed.
 */
fun sendMessageToService(playController: PlayController?, what: Int, arg1: Int, arg2: Int, obj: Serializable?) {
    playController?.also {
        catchRemote({
            it.call(what, arg1, arg2, SerializableParcel(obj))
        })
    }
}

fun <T> wrapPlayController(
    playController: PlayController?,
    isOperation:Boolean,
    task: (PlayController) -> T,
    onRemoteException: ((RemoteException) -> Unit)? = null
): T? {
    return wrapPlayController(
        playController, task, onRemoteException
    )
}

fun <T> wrapPlayController(
    playController: PlayController?,
    task: (PlayController) -> T,
    onRemoteException: ((RemoteException) -> Unit)? = null
): T? {
    // The result is null when playController is null, when the call throws a RemoteException, or
    // when the task itself returns null.
    playController?.also {
        return catchRemote({ task(it) }, onRemoteException)
    }
    return null
}
