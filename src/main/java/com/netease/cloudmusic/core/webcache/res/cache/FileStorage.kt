/*
 * Lays out and manages the on-disk cache under basePath. Shared resources live in common/<resId>
 * and app-owned ones in <appId>/<resId>, each with a tar/<version> subdirectory; downloads use
 * tmp/<resId>. Paths are built by plain string concatenation and checked with File.exists. All
 * removals go through the recursive deleteDirectory helper. openCommonStream and openAssetStream
 * return null instead of throwing, which lets the interceptor fall through to the next source.
 */
package com.netease.cloudmusic.core.webcache.res.cache

import com.netease.cloudmusic.core.webcache.vo.WebResInfo
import com.netease.cloudmusic.minisdkbase.utils.MiniSDKContext
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream

class FileStorage(private val basePath: String) {
    fun clearAll() {
        // Removes the basePath directory itself as well as everything inside it.
        deleteDirectory(basePath)
    }

    fun deleteCommonRes(resId: String) {
        deleteDirectory(getCommonPath(resId))
    }

    fun deleteApp(appId: String) {
        val appPath = basePath + File.separator + appId
        // Skips app ids whose path resolves outside basePath, such as one containing .., so only
        // directories beneath the base are deleted.
        if (!isUnderBase(appPath)) {
            return
        }
        deleteDirectory(appPath)
    }

    private fun isUnderBase(path: String): Boolean {
        return try {
            val base = File(basePath + File.separator).canonicalPath
            // The trailing separator stops a sibling such as <base>x from passing the prefix test.
            // The base directory itself also fails the test.
            val prefix = if (base.endsWith(File.separator)) base else base + File.separator
            File(path).canonicalPath.startsWith(prefix)
        } catch (e: IOException) {
            // If a path cannot be canonicalized, it is treated as outside the base.
            false
        }
    }

    fun getTmpPath(resId: String) = basePath + "/" + TMP_DIR_NAME + "/" + resId

    fun getResPath(appId: String, resId: String) = basePath + "/" + appId + "/" + resId

    fun getCommonPath(resId: String) = basePath + "/" + COMMON_DIR_NAME + "/" + resId

    fun getTarPath(resInfo: WebResInfo?): String? {
        if (resInfo == null) return null
        val resId = resInfo.resID ?: return null
        val appId = resInfo.appID
        // A null app id selects the common area.
        val resPath = if (appId == null) getCommonPath(resId) else getResPath(appId, resId)
        // For example, resId r, appId a and version 3 give <base>/a/r/tar/3.
        return resPath + File.separator + TAR_DIR_NAME + File.separator + resInfo.resVersion
    }

    fun isResExists(resInfo: WebResInfo?): Boolean {
        if (resInfo == null) return false
        val resId = resInfo.resID ?: return false
        val appId = resInfo.appID
        val resPath = if (appId == null) getCommonPath(resId) else getResPath(appId, resId)
        // Checks only the resource directory, not any particular version under it.
        return File(resPath).exists()
    }

    fun isTarExists(resInfo: WebResInfo?): Boolean {
        return getTarPath(resInfo)?.let {
            File(it).exists()
        } ?: false
    }

    fun openAssetStream(path: String): InputStream? {
        return try {
            val app = MiniSDKContext.appContext!!
            // Reads from the webcache folder of the app's assets. Any failure, including a null
            // app context, gives null.
            app.assets.open("webcache/$path")
        } catch (e: Exception) {
            null
        }
    }

    fun openCommonStream(path: String): InputStream? {
        // The argument is a resource id, which is resolved under the common directory.
        return openFileStream(getCommonPath(path))
    }

    private fun openFileStream(commonPath: String): InputStream? {
        return try {
            val file = File(commonPath)
            // Checking existence first avoids the exception for a missing file. A directory passes
            // this check but fails to open, and that exception is caught below.
            if (file.exists()) {
                file.inputStream()
            } else {
                null
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            null
        }
    }

    fun deleteRes(appId: String, resId: String) {
        deleteDirectory(getResPath(appId, resId))
    }

    companion object {
        const val ROOT_DIR_NAME = "webcache"
        const val COMMON_DIR_NAME = "common"
        const val TMP_DIR_NAME = "tmp"
        const val TAR_DIR_NAME = "tar"

        /**
         * Deletes depth-first and returns false at the first child that cannot be deleted, leaving
         * the rest in place. A path that does not exist counts as success.
         */
        fun deleteDirectory(directory: String, retainFile: String? = null): Boolean {
            val file = File(directory)
            if (!file.exists()) {
                return true
            }
            if (file.isDirectory) {
                file.list()?.forEach { subPath ->
                    // 跳过retainFile对应的File
                    val child = "${directory}${File.separator}${subPath}"
                    // retainFile is compared only with direct children, as the exact string
                    // directory/child. The recursive call passes null, so everything nested below
                    // is removed.
                    if (child != retainFile && !deleteDirectory(child, null)) {
                        return false
                    }
                }
            }
            // When retainFile is given, the directory itself is kept and true is returned, whether
            // or not that child existed.
            return if (retainFile != null) true else file.delete()
        }
    }
}
