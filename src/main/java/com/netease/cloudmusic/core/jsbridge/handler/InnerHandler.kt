/*
 * Base of one method's handler, made and named by ModuleHandler. Plain calls go straight to
 * handle. Calls with payloads go first through startTransfer, which parks a TransferSession under
 * the call's seq and registers its identifiers with the dispatcher. They then go through
 * onTransfer, which merges the received data into the params and calls handle, and
 * removeDataReceiver undoes the registration and closes the session.
 */
package com.netease.cloudmusic.core.jsbridge.handler

import com.netease.cloudmusic.core.jsbridge.JSBridgeDispatcher
import com.netease.cloudmusic.core.jsbridge.TransferSession
import com.netease.cloudmusic.core.rpc.webcontainer.base.WebType
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Handles one method of a module. A call that declares payloads (a data-info array) waits in a
 * TransferSession until the transfer module has delivered them all; then it is handled with each
 * payload put into its params under the payload's identifier (the text, or the path of a file that
 * is deleted once handle returns).
 */
open class InnerHandler(protected val mDispatcher: JSBridgeDispatcher) {
    var moduleName: String? = null
        internal set
    var methodName: String? = null
        internal set

    /**
     * Holds one session per call seq; a later call with the same seq takes over the slot.
     */
    private val sessions = ConcurrentHashMap<Long, TransferSession>()

    open fun handle(params: JSONObject?, seq: Long, objectId: String?) {
    }

    open fun supportWebType(webType: WebType): Boolean = true

    open fun release() {
        // The dispatcher's identifier entries stay; JSBridgeDispatcher.release clears them after
        // releasing the modules.
        sessions.values.forEach { it.closeAll() }
        sessions.clear()
    }

    /** Opens the session of a call declaring payloads and makes each identifier receivable. */
    fun startTransfer(params: JSONObject?, seq: Long, objectId: String?, dataInfo: JSONArray) {
        val session = TransferSession(this, params, seq, objectId, dataInfo)
        sessions[seq] = session
        session.getDataInfos().keys.forEach { mDispatcher.addDataReceiver(it, session) }
    }

    /** Called after each part written into the session. */
    open fun onDataReceived(dataId: String, session: TransferSession) {
    }

    /** Called once every declared payload has arrived. */
    open fun onTransfer(param: JSONObject?, seq: Long, objectId: String?) {
        // When params exist, the payloads are written into that same object, not into a copy.
        val merged = param ?: JSONObject()
        // With no session for the seq, handle runs with the params as given.
        sessions[seq]?.let { session ->
            session.getDataInfos().keys.forEach { id ->
                val data = session.readData(id)
                // Example: a payload "img" held in a File puts the file's path under "img"; any
                // other value goes in as it is.
                merged.put(id, if (data is File) data.path else data)
            }
        }
        handle(merged, seq, objectId)
    }

    fun removeDataReceiver(seq: Long) {
        // A second call for the same seq finds nothing and returns.
        val session = sessions.remove(seq) ?: return
        session.getDataInfos().keys.forEach { mDispatcher.removeDataReceiver(it) }
        session.closeAll()
    }
}
