/*
 * Passes each rejected task and its executor on to the wrapped handler.
 */
package com.netease.cloudmusic.minisdkbase

import java.util.concurrent.RejectedExecutionHandler
import java.util.concurrent.ThreadPoolExecutor

/**
 * 将被拒绝的任务转交给包装的 [RejectedExecutionHandler]（如果有）
 */
internal class ForwardingRejectionHandler(@JvmField val delegate: RejectedExecutionHandler?) :
    RejectedExecutionHandler {

    override fun rejectedExecution(r: Runnable, executor: ThreadPoolExecutor) {
        // With no delegate the task is dropped without an exception.
        delegate?.rejectedExecution(r, executor)
    }
}
