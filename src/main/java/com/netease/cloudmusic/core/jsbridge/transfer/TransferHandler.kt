/*
 * Receives a payload from the web side in chunks through the resolve method. Each request is
 * parsed into a pooled Data and written by the matching data receiver on one background thread. A
 * reply is sent once the write returns. A partial or complete write replies 200 and notifies the
 * receiver, and the receiver is removed on completion or on any failure. Parsing errors reply with
 * bad request before any write starts.
 */
package com.netease.cloudmusic.core.jsbridge.transfer

import androidx.lifecycle.lifecycleScope
import com.netease.cloudmusic.core.jsbridge.DataReceiver
import com.netease.cloudmusic.core.jsbridge.JSBridgeDispatcher
import com.netease.cloudmusic.core.jsbridge.handler.InnerHandler
import com.netease.cloudmusic.core.jsbridge.handler.ModuleHandler
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext

/**
 * 处理分段传递数据
 */
class TransferHandler(dispatcher: JSBridgeDispatcher) : ModuleHandler(dispatcher) {

    override fun initHandler() {
        // Registers resolve as the only method, handled by ResolveHandler.
        mHandlerClassMap["resolve"] = ResolveHandler::class.java
    }

    class ResolveHandler(dispatcher: JSBridgeDispatcher) : InnerHandler(dispatcher) {

        /**
         * One worker thread with an unbounded queue runs chunk writes in submission order, and it
         * may exit after 30 idle seconds.
         */
        private val executor = ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS, LinkedBlockingQueue()).apply {
            allowCoreThreadTimeOut(true)
        }

        private val context: CoroutineContext

        init {
            // 在独立的线程处理数据传输
            context = object : CoroutineDispatcher() {
                override fun dispatch(context: CoroutineContext, block: Runnable) {
                    executor.execute(block)
                }
            }.plus(CoroutineName("jsbridge_transfer"))

        }

        override fun handle(params: JSONObject?, seq: Long, objectId: String?) {
            if (params == null) {
                mDispatcher.callbackError(JSBridgeDispatcher.CODE_BAD_REQUEST, seq, objectId)
                return
            }
            try {
                var from = 0
                var to = 0
                // Range is optional: "3-7" gives from 3 and to 7, while a null or blank range
                // leaves both at 0.
                if (!params.isNull("range")) {
                    val range = params.getString("range")
                    if (!range.isNullOrBlank()) {
                        val parts = range.split("-")
                        from = parts[0].trim().toInt()
                        to = parts[1].trim().toInt()
                    }
                }
                // The identifier, data and EOT keys are required, and a missing key throws
                // JSONException, which is answered as bad request.
                val data = Data.obtain(
                    params.getString("identifier"),
                    params.getString("data"),
                    params.getBoolean("EOT"),
                    from,
                    to
                )
                val id = data.id
                // 获取数据 storage
                val dataReceiver = mDispatcher.getDataReceiver(id)

                // The coroutine is bound to the fragment's view lifecycle, so it is cancelled when
                // that view is destroyed.
                val scope = mDispatcher.fragment.viewLifecycleOwner.lifecycleScope
                scope.launch {
                    // 1：写入成功，2：全部完成，-2：数据不合法，其他：失败
                    val result = withContext(context) {
                        // 数据保存
                        dataReceiver?.write(data) ?: DataReceiver.RESULT_NOT_FOUND // 没有数据接收器
                    }
                    // 回收传输数据实体
                    Data.recycle(data)
                    // Only RESULT_COMPLETE ends the transfer, while RESULT_PARTIAL keeps the
                    // receiver for later chunks.
                    val finish = result == DataReceiver.RESULT_COMPLETE
                    if (result == DataReceiver.RESULT_PARTIAL || finish) {
                        mDispatcher.callbackResult(200, seq, objectId)
                        // 通知接收器分片完成
                        dataReceiver?.onPartReceived(id, finish)
                        if (finish) {
                            // 完成后移除接收器
                            mDispatcher.removeDataReceiver(id)
                        }
                    } else { // 传递失败，移除接收器
                        // RESULT_INVALID maps to 406, and every other failure maps to the generic
                        // handler error.
                        mDispatcher.callbackError(
                            if (result == DataReceiver.RESULT_INVALID) 406 else JSBridgeDispatcher.CODE_HANDLER_ERROR,
                            seq,
                            objectId
                        )
                        mDispatcher.removeDataReceiver(id)
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                mDispatcher.callbackError(JSBridgeDispatcher.CODE_BAD_REQUEST, seq, objectId)
            }
        }

        override fun release() {
            // Shutdown lets queued writes finish but rejects new ones.
            super.release()
            // 结束写入任务
            executor.shutdown()
        }

    }

}
