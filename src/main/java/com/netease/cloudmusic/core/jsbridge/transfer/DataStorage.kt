/*
 * Contract for a sink that collects chunks, returns the assembled result, checks its length and
 * frees its resources.
 */
package com.netease.cloudmusic.core.jsbridge.transfer

interface DataStorage {
    
    /**
     * 写入数据
     *
     * @return 是否写入成功
     */
    fun write(data: Data): Boolean

    /**
     * 获取全部数据
     */
    fun getData(): Any

    /**
     * 验证数据是否合法
     */
    fun valid(len: Long): Boolean

    /**
     * 数据用完，请关闭，删除资源
     */
    fun close() {}
    
}
