/*
 * Forwards thread-pool task rejections to an optional delegate. With a null delegate, nothing
 * happens to the rejected task.
 */
package com.netease.cloudmusic.mini.player.basecore

import java.util.concurrent.RejectedExecutionHandler
import java.util.concurrent.ThreadPoolExecutor

class DelegatingRejectionHandler(val delegate:RejectedExecutionHandler?) : RejectedExecutionHandler {
    override fun rejectedExecution(r: Runnable, executor: ThreadPoolExecutor) {
        delegate?.rejectedExecution(r, executor)
    }
}
