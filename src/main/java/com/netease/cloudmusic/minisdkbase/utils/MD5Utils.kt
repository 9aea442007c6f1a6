/*
 * Hashes strings to lowercase hex MD5 and keeps the results in an LRU cache of up to 500 strings.
 * computeMD5 only reads the cache, and on a miss the cache calls create, which runs
 * computeMD5Inner and stores what it returns.
 */
package com.netease.cloudmusic.minisdkbase.utils

import android.util.LruCache
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object MD5Utils {


    private val cache = object : LruCache<String, String>(500) {
        override fun create(key: String): String {
            return computeMD5Inner(key)
        }

        override fun entryRemoved(evicted: Boolean, key: String, oldValue: String, newValue: String?) {
            // 移除对应的item,暂无回收操作
        }

        // Counting every entry as one makes the 500 limit a count of strings, not of bytes.
        override fun sizeOf(key: String, value: String): Int {
            return 1
        }
    }

    private fun bytesToHexString(bytes: ByteArray): String {
        val stringBuffer = StringBuffer()
        for (i in bytes.indices) {
            // Each byte becomes two hex digits, so a 16-byte digest yields 32 characters; byte -1
            // gives ff and byte 10 gives 0a.
            val hex = String.format("%02x", bytes[i])
            stringBuffer.append(hex)
        }
        return stringBuffer.toString()
    }

    /**
     * 计算MD5值
     *
     * @param string 输入的字符串
     * @return 经过MD5计算之后的字符串
     */
    @JvmStatic
    fun computeMD5(string: String): String {
        return cache[string]
    }


    private fun computeMD5Inner(string: String): String {
        return try {
            bytesToHexString(
                MessageDigest.getInstance("MD5").digest(
                    string.toByteArray(
                        Charsets.UTF_8
                    )
                )
            )
        } catch (e: NoSuchAlgorithmException) {
            throw IllegalStateException(e)
        }

    }
}
