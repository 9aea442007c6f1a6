/*
 * Holds one chunk of a transferred payload and keeps a linked free list of used instances, so
 * obtain reuses a recycled object by overwriting every field before it allocates a new one.
 */
package com.netease.cloudmusic.core.jsbridge.transfer

/**
 * 传递的数据
 */
data class Data(
    var id: String,
    var data: String,
    var end: Boolean,
    var from: Int,
    var to: Int
) {
    /**
     * Links to the next free instance while this object sits in the pool, and is cleared when the
     * object is taken out.
     */
    private var next: Data? = null

    companion object {
        private var pool: Data? = null

        /**
         * 获取一个对象，优先从对象池获取
         */
        fun obtain(
            id: String,
            data: String,
            end: Boolean,
            from: Int,
            to: Int
        ): Data {
            pool?.run {
                pool = next
                next = null

                this.id = id
                this.data = data
                this.end = end
                this.from = from
                this.to = to
                return this
            }
            return Data(id, data, end, from, to)
        }

        /**
         * 回收，将复用
         */
        fun recycle(data: Data) {
            // Pushes onto the head of the pool, and the next obtain hands this same object out
            // with new fields.
            data.next = pool
            pool = data
        }
    }
}
