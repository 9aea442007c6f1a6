/*
 * Connects H5 pages to the mini player in both directions under the module name PLAY_MODULE. Calls
 * from the page are looked up by method name in the map filled by initHandler, and each inner
 * handler reads its JSON params, then either drives MiniPlayerManager or reads rpcPlayManager
 * before replying through the dispatcher. Player events go the other way: playEventCallback
 * receives them, the callbackX methods wrap their data in a JSONObject, and dispatchEvent pushes
 * it to the page as a named event. The callback is registered when rpcPlayManager is built and
 * removed in release. Among the handlers that reply with errors, 400 marks an empty or
 * out-of-range value, while 500 marks a missing key or a JSONException caught by catchJson, except
 * that missing ids in the two playlist handlers give 400.
 */
package com.netease.cloudmusic.miniui.webview.rpc

import android.content.Intent
import android.text.TextUtils
import android.util.Log

import com.netease.cloudmusic.core.jsbridge.JSBridgeDispatcher
import com.netease.cloudmusic.core.jsbridge.rpc.NativeRpcMessage
import com.netease.cloudmusic.core.jsbridge.rpc.NativeRpcResult
import com.netease.cloudmusic.core.jsbridge.rpc.handler.base.RpcInnerHandler
import com.netease.cloudmusic.core.jsbridge.rpc.handler.base.RpcModuleHandler
import com.netease.cloudmusic.core.rpc.webcontainer.base.WebType
import com.netease.cloudmusic.mini.player.manager.MiniPlayerManager
import com.netease.cloudmusic.mini.player.rpc.PlayEventCallback
import com.netease.cloudmusic.mini.player.rpc.PlayMode
import com.netease.cloudmusic.mini.player.rpc.PlayState
import com.netease.cloudmusic.mini.player.rpc.RPCPlayManager
import com.netease.cloudmusic.mini.player.rpc.RPCPlayManagerFactory
import com.netease.cloudmusic.mini.player.rpc.RpcSong
import com.netease.cloudmusic.mini.player.rpc.mapRPCSongToJson
import com.netease.cloudmusic.mini.player.rpc.mapRpcPlayType
import com.netease.cloudmusic.minisdkbase.user.Session

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class AudioPlayerHandler(dispatcher: JSBridgeDispatcher) : RpcModuleHandler(dispatcher) {

    /**
     * Only song change, progress, play state, prepared, error, buffer and seek-complete events
     * reach the page. Switch, rate, next-song, mode and playlist changes are only logged. This
     * property must stay declared above rpcPlayManager, because Kotlin runs property initialisers
     * in order and the factory call needs this object already set.
     */
    private val playEventCallback = object : PlayEventCallback {
        override fun onSongChange(rpcSong: RpcSong) {
            callbackSong(rpcSong)
        }

        override fun onSongSwitch(rpcSong: RpcSong) {
            Log.i(TAG, "onSongSwitch")
        }

        override fun onProgressChange(progress: Long) {
            callbackPosition(progress)
        }

        override fun onRateChanged(rate: Float) {
            Log.i(TAG, "onRateChanged")
        }

        override fun onNextSongChange(rpcSong: RpcSong) {
            Log.i(TAG, "onNextSongChange")
        }

        override fun onPlayStateChange(playState: PlayState) {
            callbackPlayState(playState.value)
        }

        override fun onModeChange(playMode: PlayMode) {
            Log.i(TAG, "onModeChange")
        }

        // The page is told the song can play first, and only then is the song written to the
        // recent-play record that GetRecentPlayInnerHandler later reads.
        override fun onPrepared(rpcSong: RpcSong) {
            callbackCanPlay(rpcSong)
            // 更新  History 最近播放
            MiniPlayerManager.addRecentPlayInfo(rpcSong)
        }

        override fun onPlayError(errorCode: Int, errorMessage: String, musicId: String, byUser: Boolean) {
            callbackError(errorCode, errorMessage, musicId, byUser)
        }

        override fun onBufferChange(songId: String, progress: Float) {
            callbackBuffer(songId, progress)
        }

        // The seek position is dropped, so the onSeeked event carries only the song id under the
        // key "id".
        override fun onSeekComplete(pos: Int, songId: String) {
            callbackSeekComplete(songId)
        }

        override fun onPlayListChanged() {
            Log.i(TAG, "onPlayListChanged")
        }
    }

    /**
     * Built with the callback above, so events from this manager flow into the callbackX methods.
     * All getter handlers read state from here, while commands go through MiniPlayerManager.
     */
    internal var rpcPlayManager: RPCPlayManager = RPCPlayManagerFactory.init(playEventCallback)

    /**
     * Keys are the method names the page sends. Some are literals and the rest are companion
     * constants whose values differ from the constant names, for example GET_PLAYER_MODE is
     * "playMode" and FREE_TRAIL is "freeTrial". Renaming a key changes the page-facing API.
     */
    override fun initHandler() {
        mHandlerClassMap["setupIds"] = SetUpIdsHandler::class.java
        mHandlerClassMap["info"] = InfoHandler::class.java
        mHandlerClassMap["play"] = PlayHandler::class.java
        mHandlerClassMap["pause"] = PauseHandler::class.java
        mHandlerClassMap["stop"] = StopHandler::class.java
        mHandlerClassMap["seek"] = SeekHandler::class.java
        mHandlerClassMap["nextTrack"] = NextTrackHandler::class.java
        mHandlerClassMap["previousTrack"] = PrevTrackHandler::class.java
        mHandlerClassMap[SET_PLAYER_MODE] = SetPlayerModeHandler::class.java
        mHandlerClassMap[GET_PLAYER_MODE] = GetPlayerModeHandler::class.java
        mHandlerClassMap[SET_PLAY_SCENE] = SetPlaySceneHandler::class.java
        mHandlerClassMap[GET_PLAY_SCENE] = GetPlaySceneHandler::class.java
        mHandlerClassMap[ADD_SONGS_TO_PLAYLIST] = AddSongsToPlayListHandler::class.java
        mHandlerClassMap[GET_PLAY_STATE] = GetPlayStateHandler::class.java
        mHandlerClassMap[SET_LIKED] = SetLikedHandler::class.java
        mHandlerClassMap["getRecentPlay"] = GetRecentPlayInnerHandler::class.java
        mHandlerClassMap[FREE_TRAIL] = GetFreeTrailHandler::class.java
        mHandlerClassMap[RESET_PLAYER] = ResetPlayerHandler::class.java
    }


    override fun supportWebType(webType: WebType): Boolean {
        return webType == WebType.H5
    }

    /**
     * Each event is built for PLAY_MODULE with the event name and an empty third argument. Its
     * params are replaced wholesale by the given object, so the page sees exactly the keys the
     * caller put in.
     */
    fun dispatchEvent(event: String, param: JSONObject) {
        val message = NativeRpcMessage.configEvent(PLAY_MODULE, event, "")
        message.params = param
        mDispatcher.dispatchEvent(message)
    }

    /**
     * Keeps array order, and an empty array gives an empty list, which both playlist handlers
     * reject with 400. A JSONException from getString is not caught here and reaches the caller's
     * catchJson.
     */
    @Throws(JSONException::class)
    fun convertJsonArrayToList(jsonArray: JSONArray): ArrayList<String> {
        val ids = ArrayList<String>()
        for (i in 0 until jsonArray.length()) {
            ids.add(jsonArray.getString(i))
        }
        return ids
    }

    /**
     * Returns whatever task returns. Only a JSONException is caught: it is logged, error runs, and
     * the result is null, while any other exception propagates. Inside task, return@catchJson ends
     * the task early, and the handlers use this after sending an error reply so that no second
     * reply follows.
     */
    fun <T> catchJson(task: () -> T, error: () -> (Any?)): T? {
        try {
            return task()
        } catch (e: JSONException) {
            e.printStackTrace()
            Log.e("catchJson", "JSONException e: $e")
            error()
        }
        return null
    }

    /**
     * Removing the callback after the base release stops player events from being dispatched
     * through this handler once it is torn down.
     */
    override fun release() {
        super.release()
        rpcPlayManager.removePlayEventCallback(playEventCallback)
    }


    /**
     * Replies with {"state": value} taken from the manager's current PlayState. No params are
     * read.
     */
    inner class GetPlayStateHandler(val dispatcher: JSBridgeDispatcher) : RpcInnerHandler(dispatcher) {

        override fun supportWebType(webType: WebType): Boolean {
            return webType == WebType.H5
        }

        override fun handleInner(rpcMessage: NativeRpcMessage) {
            val playState = rpcPlayManager.playerState
            val result = JSONObject()
            result.put("state", playState.value)
            mDispatcher.callbackResult(NativeRpcResult.configSuccess(rpcMessage, result))
        }
    }

    /**
     * The song's JSON comes from mapRPCSongToJson, which is the same shape InfoHandler returns
     * without the extra progress key.
     */
    fun callbackSong(rpcSong: RpcSong) {
        dispatchEvent(ON_SONG_CHANGED, generateSongRPCMsg(rpcSong))
    }

    /**
     * The progress value is passed through unchanged as a Long, with no unit conversion.
     */
    fun callbackPosition(position: Long) {
        val msg = JSONObject()
        msg.put("progress", position)
        dispatchEvent(ON_TIME_UPDATE, msg)
    }

    fun callbackPlayState(state: String) {
        val msg = JSONObject()
        msg.put("state", state)
        dispatchEvent(ON_PLAY_STATE_CHANGED, msg)
    }

    /**
     * The default for byUser only matters for direct callers, because the play-event callback
     * always passes its own flag.
     */
    fun callbackError(errorCode: Int, errorMessage: String, musicId: String, byUser: Boolean = false) {
        val msg = JSONObject()
        msg.put("code", errorCode)
        msg.put("message", errorMessage)
        msg.put("byUser", byUser)
        msg.put("songId", musicId)
        dispatchEvent(ON_ERROR, msg)
    }

    fun callbackCanPlay(rpcSong: RpcSong) {
        dispatchEvent(ON_CAN_PLAY, generateSongRPCMsg(rpcSong))
    }

    /**
     * This is the only event builder wrapped in a catch-all. Any exception while building or
     * dispatching, such as put rejecting a non-finite number, is printed and no onBufferUpdate
     * event is sent.
     */
    fun callbackBuffer(songId: String, bufferPercent: Float) {
        try {
            val msg = JSONObject()
            msg.put("songId", songId)
            msg.put("bufferPercent", bufferPercent)
            dispatchEvent(ON_BUFFER_UPDATE, msg)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun callbackSeekComplete(songId: String) {
        val msg = JSONObject()
        msg.put("id", songId)
        dispatchEvent(ON_SEEKED, msg)
    }

    private fun generateSongRPCMsg(rpcSong: RpcSong): JSONObject {
        return mapRPCSongToJson(rpcSong);
    }


    /**
     * Replies with the current song's JSON plus a "progress" key holding the manager's player
     * progress, added after mapping so it lands in the same object.
     */
    inner class InfoHandler(
            dispatcher: JSBridgeDispatcher
    ) : RpcInnerHandler(dispatcher) {

        override fun supportWebType(webType: WebType): Boolean {
            return webType == WebType.H5
        }

        override fun handleInner(rpcMessage: NativeRpcMessage) {
            val rpcSong = rpcPlayManager.currentSong
            val songPlayProgress = rpcPlayManager.playerProgress
            val params = mapRPCSongToJson(rpcSong)
            params.put("progress", songPlayProgress)
            mDispatcher.callbackResult(NativeRpcResult.configSuccess(rpcMessage, params))
        }
    }

    /**
     * Starts playback and sends no callbackResult from here. Pause, stop, next, previous and reset
     * follow the same pattern, so the page learns the outcome only through later events such as
     * onPlayStateChanged.
     */
    inner class PlayHandler(
            dispatcher: JSBridgeDispatcher
    ) : RpcInnerHandler(dispatcher) {

        override fun supportWebType(webType: WebType): Boolean {
            return webType == WebType.H5
        }

        override fun handleInner(rpcMessage: NativeRpcMessage) {
            MiniPlayerManager.play()
        }
    }

    inner class PauseHandler(
            dispatcher: JSBridgeDispatcher
    ) : RpcInnerHandler(dispatcher) {
        override fun supportWebType(webType: WebType): Boolean {
            return webType == WebType.H5
        }

        override fun handleInner(rpcMessage: NativeRpcMessage) {
            MiniPlayerManager.pause()
        }
    }

    inner class StopHandler(
            dispatcher: JSBridgeDispatcher
    ) : RpcInnerHandler(dispatcher) {
        override fun supportWebType(webType: WebType): Boolean {
            return webType == WebType.H5
        }

        override fun handleInner(rpcMessage: NativeRpcMessage) {
            MiniPlayerManager.stop()
        }
    }

    /**
     * A missing or null "progress" gives 500. A value that optDouble cannot read as a number falls
     * back to -1.0, and that or any negative value gives 400. A valid value is truncated before
     * seeking, so 12.9 seeks to 12 and 0.4 seeks to 0.
     */
    inner class SeekHandler(
            val dispatcher: JSBridgeDispatcher
    ) : RpcInnerHandler(dispatcher) {

        override fun supportWebType(webType: WebType): Boolean {
            return webType == WebType.H5
        }

        override fun handleInner(rpcMessage: NativeRpcMessage) {
            catchJson({
                val params = rpcMessage.params
                if (params.isNull("progress")) {
                    dispatcher.callbackResult(NativeRpcResult.configError(rpcMessage, 500))
                    return@catchJson
                }
                val progress = params.optDouble("progress", -1.0)
                if (progress >= 0) {
                    MiniPlayerManager.seek(progress.toInt())
                    dispatcher.callbackResult(NativeRpcResult.configSuccess(rpcMessage))
                } else {
                    dispatcher.callbackResult(NativeRpcResult.configError(rpcMessage, 400))
                }
            }) {
                dispatcher.callbackResult(NativeRpcResult.configError(rpcMessage, 500))
            }
        }
    }

    inner class NextTrackHandler(
            dispatcher: JSBridgeDispatcher
    ) : RpcInnerHandler(dispatcher) {
        override fun supportWebType(webType: WebType): Boolean {
            return webType == WebType.H5
        }

        override fun handleInner(rpcMessage: NativeRpcMessage) {
            MiniPlayerManager.playNext()
        }
    }

    inner class PrevTrackHandler(
            dispatcher: JSBridgeDispatcher
    ) : RpcInnerHandler(dispatcher) {
        override fun supportWebType(webType: WebType): Boolean {
            return webType == WebType.H5
        }

        override fun handleInner(rpcMessage: NativeRpcMessage) {
            MiniPlayerManager.playPrev()
        }
    }

    inner class SetPlayerModeHandler(
            val dispatcher: JSBridgeDispatcher
    ) : RpcInnerHandler(dispatcher) {

        override fun supportWebType(webType: WebType): Boolean {
            return webType == WebType.H5
        }

        /**
         * A missing mode gives 500 and an empty string gives 400. Otherwise the string goes to the
         * manager unchanged and the page gets a success reply.
         */
        override fun handleInner(rpcMessage: NativeRpcMessage) {
            catchJson({
                val params = rpcMessage.params
                if (params.isNull("mode")) {
                    dispatcher.callbackResult(NativeRpcResult.configError(rpcMessage, 500))
                    return@catchJson
                }

                // optString turns a non-string value into its text, so a number 1 becomes "1",
                // passes the emptiness check and reaches setPlayMode as "1".
                val mode = params.optString("mode", "")

                if (TextUtils.isEmpty(mode)) {
                    dispatcher.callbackResult(NativeRpcResult.configError(rpcMessage, 400))
                } else {
                    MiniPlayerManager.setPlayMode(mode)
                    dispatcher.callbackResult(NativeRpcResult.configSuccess(rpcMessage))
                }
            }) {
                dispatcher.callbackResult(NativeRpcResult.configError(rpcMessage, 500))
            }
        }
    }

    inner class GetPlayerModeHandler(
            val dispatcher: JSBridgeDispatcher
    ) : RpcInnerHandler(dispatcher) {

        override fun supportWebType(webType: WebType): Boolean {
            return webType == WebType.H5
        }

        override fun handleInner(rpcMessage: NativeRpcMessage) {
            val playMode = rpcPlayManager.playerMode

            val result = JSONObject()
            result.put("mode", playMode.value)

            mDispatcher.callbackResult(NativeRpcResult.configSuccess(rpcMessage, result))
        }
    }

    /**
     * Only a missing or null "scene" is rejected, and any other string is passed to mapRpcPlayType
     * without validation. The playlist request always starts at position 0 with a seek target of
     * 0, fromAll true and playMode 1. The reply echoes the scene string as the page sent it, not
     * the mapped play type.
     */
    inner class SetPlaySceneHandler(
            val dispatcher: JSBridgeDispatcher
    ) : RpcInnerHandler(dispatcher) {
        override fun supportWebType(webType: WebType): Boolean {
            return webType == WebType.H5
        }

        override fun handleInner(rpcMessage: NativeRpcMessage) {
            catchJson({
                val params = rpcMessage.params
                if (params.isNull("scene")) {
                    dispatcher.callbackResult(NativeRpcResult.configError(rpcMessage, 500))
                    return@catchJson
                }
                val scene = params.optString("scene", "")
                val playType = mapRpcPlayType(scene)

                val intent = Intent()
                intent.putExtra("position", 0)
                intent.putExtra("playType", playType)
                intent.putExtra("fromAll", true)
                intent.putExtra("targetToSeek", 0)
                intent.putExtra("playMode", 1)
                MiniPlayerManager.setPlayList(intent)

                val result = JSONObject()
                result.put("scene", scene)

                mDispatcher.callbackResult(NativeRpcResult.configSuccess(rpcMessage, result))
            }) {
                dispatcher.callbackResult(NativeRpcResult.configError(rpcMessage, 500))
            }
        }
    }

    /**
     * Replies with the value of the manager's current player type under "scene". This is the value
     * side of what SetPlaySceneHandler stores, not the string the page originally sent.
     */
    inner class GetPlaySceneHandler(
            val dispatcher: JSBridgeDispatcher
    ) : RpcInnerHandler(dispatcher) {
        override fun supportWebType(webType: WebType): Boolean {
            return webType == WebType.H5
        }

        override fun handleInner(rpcMessage: NativeRpcMessage) {
            val playerType = rpcPlayManager.currentPlayerType

            val result = JSONObject()
            result.put("scene", playerType.value)

            mDispatcher.callbackResult(NativeRpcResult.configSuccess(rpcMessage, result))
        }
    }

    /**
     * Both "id" and "liked" must be present and non-null, or the reply is 500. optBoolean reads
     * true only for a boolean true or the text "true", and reads any other value as false.
     */
    inner class SetLikedHandler(
            val dispatcher: JSBridgeDispatcher
    ) : RpcInnerHandler(dispatcher) {
        override fun supportWebType(webType: WebType): Boolean {
            return webType == WebType.H5
        }

        override fun handleInner(rpcMessage: NativeRpcMessage) {
            catchJson({
                val params = rpcMessage.params
                if (params.isNull("id") || params.isNull("liked")) {
                    dispatcher.callbackResult(NativeRpcResult.configError(rpcMessage, 500))
                    return@catchJson
                }
                val id = params.optString("id")
                val liked = params.optBoolean("liked")
                MiniPlayerManager.musicLiked(id, liked)
                // Success is sent before the recent-play update. The update is based on the
                // current song, not on the id that was just liked, so liking a song that is not
                // playing does not change its recent-play record.
                dispatcher.callbackResult(NativeRpcResult.configSuccess(rpcMessage))
                // 更新最近播放的喜欢信息
                val rpcSong = rpcPlayManager.currentSong
                MiniPlayerManager.updateRecordPlayInfo(rpcSong)
            }) {
                dispatcher.callbackResult(NativeRpcResult.configError(rpcMessage, 500))
            }
        }
    }

    /**
     * A missing "ids" gives 400, whereas most other handlers give 500 for a missing key.
     */
    inner class AddSongsToPlayListHandler(
        val dispatcher: JSBridgeDispatcher
    ) : RpcInnerHandler(dispatcher) {
        override fun supportWebType(webType: WebType): Boolean {
            return webType == WebType.H5
        }

        override fun handleInner(rpcMessage: NativeRpcMessage) {
            catchJson({
                val params = rpcMessage.params
                // 必传参数判断
                if (params.isNull("ids")) {
                    dispatcher.callbackResult(NativeRpcResult.configError(rpcMessage, 400))
                    return@catchJson
                }

                // 参数透传
                val ids = convertJsonArrayToList(JSONArray(params.optString("ids")))
                if (ids.isEmpty()) {
                    dispatcher.callbackResult(NativeRpcResult.configError(rpcMessage, 400))
                    return@catchJson
                }
                // needPlay defaults to true, so songs start playing unless the page sends
                // needPlay: false. refer and extraInfo default to empty strings and are forwarded
                // unchanged in the intent.
                val needPlay = params.optBoolean("needPlay", true)
                val refer = params.optString("refer", "")
                val extraInfo = params.optString("extraInfo", "")
                val intent = Intent().apply {
                    putExtra("music_ids", ids)
                    putExtra("need_play", needPlay)
                    putExtra("song_refer", refer)
                    putExtra("song_extra_info", extraInfo)
                }
                MiniPlayerManager.addSongsToPlaylist(intent)
                dispatcher.callbackResult(NativeRpcResult.configSuccess(rpcMessage))
            }) {
                dispatcher.callbackResult(NativeRpcResult.configError(rpcMessage, 500))
            }

        }
    }

    /**
     * Replaces the play list with the given ids. Both a missing key and an empty array give 400
     * through the local dispatchError, while bad array text or another JSONException gives 500
     * through catchJson.
     */
    inner class SetUpIdsHandler(
            val dispatcher: JSBridgeDispatcher
    ) : RpcInnerHandler(dispatcher) {

        override fun supportWebType(webType: WebType): Boolean {
            return webType == WebType.H5
        }

        override fun handleInner(rpcMessage: NativeRpcMessage) {
            catchJson({
                fun dispatchError(message: NativeRpcMessage) {
                    dispatcher.callbackResult(NativeRpcResult.configError(message, 400))
                }

                val params = rpcMessage.params
                // id 为必传参数
                if (params.isNull("ids")) {
                    dispatchError(rpcMessage)
                    return@catchJson
                }
                // This uses the same parse as AddSongsToPlayListHandler, so "ids" may be a JSON
                // array or a string holding one.
                val ids = convertJsonArrayToList(JSONArray(params.optString("ids")))
                if (ids.isEmpty()) {
                    dispatchError(rpcMessage)
                    return@catchJson
                }

                // 透传其他参数
                val refer = params.optString("refer", "")
                val extraInfo = params.optString("extraInfo", "")
                val playSongId = params.optString("playSongId", "")
                val needPlay = params.optBoolean("needPlay", true)

                // Unlike SetPlaySceneHandler, playType is fixed at 2 and no playMode extra is set.
                // An empty playSongId is still forwarded, and the intent is passed to the same
                // setPlayList call.
                val intent = Intent().apply {
                    putExtra("position", 0)
                    putExtra("playType", 2)
                    putExtra("fromAll", true)
                    putExtra("targetToSeek", 0)
                    putExtra("music_ids", ids)
                    putExtra("song_refer", refer)
                    putExtra("song_extra_info", extraInfo)
                    putExtra("play_song_id", playSongId)
                    putExtra("need_play", needPlay)
                }
                MiniPlayerManager.setPlayList(intent)
                dispatcher.callbackResult(NativeRpcResult.configSuccess(rpcMessage))
            }) {
                dispatcher.callbackResult(NativeRpcResult.configError(rpcMessage, 500))
            }
        }
    }

    /**
     * Replies with {"recentPlays": [...]}, where each entry is a JSONObject from
     * MiniPlayerManager, kept in the list's order.
     */
    inner class GetRecentPlayInnerHandler(dispatcher: JSBridgeDispatcher) : RpcInnerHandler(dispatcher) {
        private fun transformToJsonArray(rpcSongs: List<JSONObject>): JSONArray {
            // JSONArray's collection constructor wraps each JSONObject as an element, so an empty
            // history gives an empty array rather than an error.
            return JSONArray(rpcSongs)
        }

        override fun supportWebType(webType: WebType): Boolean {
            return webType == WebType.H5
        }

        override fun handleInner(rpcMessage: NativeRpcMessage) {
            val rpcRecentPlayInfos = MiniPlayerManager.getRecentPlayInfos()
            val jsonArray = transformToJsonArray(rpcRecentPlayInfos)
            val result = JSONObject()
            result.put("recentPlays", jsonArray)
            mDispatcher.callbackResult(NativeRpcResult.configSuccess(rpcMessage, result))
        }
    }

    /**
     * Reports the audition limit pair as reachedSongLimit (first) and oneSongLimitId (second),
     * plus an auditionSong object with the user id and the VIP-listen flag.
     */
    inner class GetFreeTrailHandler(
            dispatcher: JSBridgeDispatcher
    ) : RpcInnerHandler(dispatcher) {
        override fun supportWebType(webType: WebType): Boolean {
            return webType == WebType.H5
        }

        override fun handleInner(rpcMessage: NativeRpcMessage) {
            catchJson({
                val result = JSONObject()
                val pair = MiniPlayerManager.getAuditionLimit()
                result.put("reachedSongLimit", pair.first)
                result.put("oneSongLimitId", pair.second)
                val auditionSong = JSONObject()
                // A null user id is sent as an empty string, so the key is always present in the
                // reply.
                auditionSong.put("uid", Session.getUserId() ?: "")
                auditionSong.put("hasListenVIPSong", MiniPlayerManager.hasListenVIPSong)
                result.put("auditionSong", auditionSong)
                mDispatcher.callbackResult(NativeRpcResult.configSuccess(rpcMessage, result))
            }) {

            }
        }
    }

    inner class ResetPlayerHandler(
        dispatcher: JSBridgeDispatcher
    ) : RpcInnerHandler(dispatcher) {
        override fun supportWebType(webType: WebType): Boolean {
            return webType == WebType.H5
        }

        override fun handleInner(rpcMessage: NativeRpcMessage) {
            MiniPlayerManager.resetPlayer()
        }
    }

    /**
     * Event names, used with dispatchEvent, and method names, used as keys in initHandler, share
     * this object. Values beginning with "on" are events and the rest are method names.
     */
    companion object {
        const val PLAY_MODULE = "nm.audio"
        const val ON_SONG_CHANGED = "onSongChanged"
        const val ON_TIME_UPDATE = "onTimeUpdate"
        const val ON_PLAY_STATE_CHANGED = "onPlayStateChanged"
        const val ON_CAN_PLAY = "onCanPlay"
        const val ON_ERROR = "onError"
        const val ON_BUFFER_UPDATE = "onBufferUpdate"
        const val ON_SEEKED = "onSeeked"
        const val GET_PLAY_STATE = "playState"
        const val SET_PLAYER_MODE = "setPlayMode"
        const val GET_PLAYER_MODE = "playMode"
        const val SET_PLAY_SCENE = "setPlayScene"
        const val GET_PLAY_SCENE = "playScene"
        const val SET_LIKED = "setLiked"
        const val FREE_TRAIL = "freeTrial"
        val TAG = AudioPlayerHandler::class.simpleName
        const val RESET_PLAYER = "resetPlayer"
        const val ADD_SONGS_TO_PLAYLIST = "addSongsToPlayList"
    }
}
