/*
 * Appends each chunk's text as bytes to one file. The stream opens on the first write and closes
 * on the end chunk or an IO error. The file itself is the result, and validity is judged by its
 * length.
 */
package com.netease.cloudmusic.core.jsbridge.transfer

import com.netease.cloudmusic.minisdkbase.utils.IoUtils
import com.netease.cloudmusic.minisdkbase.utils.MiniSDKContext
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * 封装文件保存数据
 */
class FileStorage(private val file: File) : DataStorage {
    
    companion object {
        private val dir by lazy {
            "${MiniSDKContext.appContext!!.externalCacheDir}/jsbridge/transfer"
        }

        /**
         * 获取数据存放目录
         */
        fun transferDir(): String = dir

        /**
         * New files go under the transfer directory and are named by the current time in
         * milliseconds.
         */
        fun createFile(): File = File(transferDir(), System.currentTimeMillis().toString())
    }

    private var output: FileOutputStream? = null

    override fun write(data: Data): Boolean {
        var success = try {
            if (output == null) {
                // Parent directories are created first so the stream can open on a fresh cache
                // path.
                file.parentFile?.mkdirs()
                output = file.outputStream()
            }
            output!!.write(data.data.toByteArray())
            true
        } catch (e: IOException) {
            e.printStackTrace()
            false
        }
        if (data.end || !success) {
            IoUtils.closeSilently(output)
        }
        return success
    }

    override fun close() {
        IoUtils.closeSilently(output)
        // Closing deletes the file, so the File from getData must be consumed before close.
        file.delete()
    }

    override fun getData(): Any = file

    /**
     * File length counts bytes, so len must be the byte count of the whole payload.
     */
    override fun valid(len: Long): Boolean = file.length() == len

}
