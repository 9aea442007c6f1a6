/*
 * Tracks one multi-part data transfer tagged by seq. The constructor reads each declared part
 * (identifier, contentLength, encodeType) into dataInfos. write sends each chunk to a DataStorage
 * for that id, which is created on the first chunk, and reports not-found, partial, complete or
 * invalid. onPartReceived notifies the InnerHandler. Once the number of ended parts equals the
 * number of declared parts, it fires onTransfer and removes the receiver for seq.
 */
package com.netease.cloudmusic.core.jsbridge

import com.netease.cloudmusic.core.jsbridge.handler.InnerHandler
import com.netease.cloudmusic.core.jsbridge.transfer.Data
import com.netease.cloudmusic.core.jsbridge.transfer.DataInfo
import com.netease.cloudmusic.core.jsbridge.transfer.DataStorage
import com.netease.cloudmusic.core.jsbridge.transfer.FileStorage
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class TransferSession(private val handler: InnerHandler, private val param: JSONObject?, private val seq: Long, val objectId: String?, dataInfoArray: JSONArray) {

    companion object {
        const val FILE_THRESHOLD = 5 * 1024 * 1024 /*存储到文件中的阈值*/
        const val RESULT_NOT_FOUND = -1
        const val RESULT_INVALID = -2
        const val RESULT_PARTIAL = 1
        const val RESULT_COMPLETE = 2
    }

    //数据buffer
    val storages = ConcurrentHashMap<String, DataStorage>()

    private val dataInfos: MutableMap<String, DataInfo> = mutableMapOf()
    private var receivedCount: Int = 0

    init {
        // If two entries share an identifier, the later one wins, so dataInfos.size can be smaller
        // than the array length.
        for (index in 0 until dataInfoArray.length()) {
            dataInfoArray.getJSONObject(index).run {
                val identifier = getString("identifier")
                val length = getLong("contentLength")
                val type = getString("encodeType")
                DataInfo(identifier, length, type, this.toString())
            }.run {
                dataInfos[identifier] = this
            }
        }
    }

    /**
     * 写入 返回结果
     */
    fun write(data: Data): Int {
        // Chunks whose id was not declared are rejected, and the same code is returned below when
        // storage.write fails.
        val dataInfo = dataInfos[data.id] ?: return RESULT_NOT_FOUND

        var storage = storages[data.id]
        if (storage == null) {
            /*当传输数据量小于门限，放在内存里，否则，存盘*/
            storage = if (dataInfo.contentLength < FILE_THRESHOLD) {
                StringDataStorage()
            } else {
                FileStorage(FileStorage.createFile())
            }
            storages[data.id] = storage
        }
        /*添加数据，下次传输到会用*/
        if (storage.write(data)) {
            return if (data.end) {
                // The length check runs only on the chunk flagged as the end, and a mismatch
                // yields RESULT_INVALID.
                if (storage.valid(dataInfo.contentLength)) RESULT_COMPLETE else RESULT_INVALID
            } else {
                RESULT_PARTIAL
            }
        }
        return RESULT_NOT_FOUND
    }

    fun getDataInfos(): Map<String, DataInfo> {
        return dataInfos
    }

    fun readData(id: String): Any? {
        return storages[id]?.getData()
    }

    fun putStorage(id: String, storage: DataStorage) {
        storages[id] = storage
    }

    /**
     * 上报接受数据
     */
    fun onPartReceived(dataId: String, end: Boolean) {
        handler.onDataReceived(dataId, this)

        if (end) {
            // Counts end reports, not distinct ids, so reporting end twice for one id also moves
            // the count toward completion.
            receivedCount++
            if (receivedCount == dataInfos.size) {
                handler.onTransfer(param, seq, objectId)
                handler.removeDataReceiver(seq)
            }
        }
    }

    fun closeStorage(id: String): Unit? {
        return storages[id]?.close()
    }

    fun closeAll() {
        for (storage in storages) {
            storage.value.close()
        }
    }
}
