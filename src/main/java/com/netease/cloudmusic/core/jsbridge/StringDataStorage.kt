/*
 * Collects transfer chunks in memory by appending each one to a single buffer, and write always
 * succeeds. valid compares the buffered character count, not a byte count, with the expected
 * length. getData returns the joined text.
 */
package com.netease.cloudmusic.core.jsbridge

import com.netease.cloudmusic.core.jsbridge.transfer.Data
import com.netease.cloudmusic.core.jsbridge.transfer.DataStorage

class StringDataStorage : DataStorage {

    private val buffer = StringBuilder()

    override fun valid(len: Long): Boolean {
        return buffer.length.toLong() == len
    }

    override fun write(data: Data): Boolean {
        buffer.append(data.data)
        return true
    }

    override fun getData(): Any {
        return buffer.toString()
    }
}
