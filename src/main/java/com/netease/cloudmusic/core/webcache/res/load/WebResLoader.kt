/*
 * Runs every download of the web-resource cache. preload and load queue work on the shared pool,
 * and each task may first refresh the package rows through fetchList. It then runs loadSync, which
 * its lock makes run one at a time per loader. loadSync takes one package through download, md5
 * check, unpack and the move of the archive. Only a full pass saves the row as ready, which also
 * puts the id into the ready set of WebResCache that URL lookups use.
 */
package com.netease.cloudmusic.core.webcache.res.load

import android.content.Context
import android.util.Log
import com.netease.cloudmusic.core.load.LoadManager
import com.netease.cloudmusic.core.webcache.CharTableEncoding
import com.netease.cloudmusic.core.webcache.LoadResListener
import com.netease.cloudmusic.core.webcache.WebResCache
import com.netease.cloudmusic.core.webcache.XzDecompressInputStream
import com.netease.cloudmusic.core.webcache.res.cache.FileStorage
import com.netease.cloudmusic.core.webcache.vo.WebResInfo
import com.netease.cloudmusic.minisdkbase.utils.thread.MiniPlayerThreadPool
import okhttp3.HttpUrl
import okhttp3.Request
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream
import org.json.JSONException
import org.json.JSONObject
import org.tukaani.xz.XZ
import java.io.BufferedInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.charset.Charset
import java.security.DigestInputStream
import java.security.MessageDigest

/**
 * Fetches the platform's package list from the web-cache domain and loads packages: download the
 * archive to tmp/<resId>, check its md5, unpack it (tar.xz or zip) into common/<resId>, keep the
 * archive at the package's tar/<version> and record the row as ready. Only the main process
 * downloads; the others read what it left.
 */
class WebResLoader(
    context: Context,
    private val platform: String,
    private val cache: WebResCache,
    private val mainProcess: Boolean,
    private val webCacheDomain: String
) {
    /**
     * Read through the cache on each use, so both share one FileStorage.
     */
    private val storage: FileStorage get() = cache.storage

    /** Fetches the package list, then loads every package marked for preload. */
    fun preload() {
        // Other processes never start the task, so they never download.
        if (!mainProcess) return
        MiniPlayerThreadPool.executeTask {
            fetchList()
            // The results of the list fetch and of each load are not checked; a package that fails
            // stays as it was.
            cache.dao.getPreloadList().forEach { loadSync(it) }
        }
    }

    /**
     * Loads one package; a null versionCode takes the listed version. The list is fetched again
     * when the package or that version is not known yet.
     */
    fun load(resId: String, versionCode: String?, listener: LoadResListener) {
        // Answered at once on the caller's thread, unlike every other outcome, which comes from
        // the pool.
        if (!mainProcess) {
            listener.onFailure(ERROR_NOT_MAIN_PROCESS)
            return
        }
        MiniPlayerThreadPool.executeTask {
            var info = cache.getResInfo(resId)
            // Example: with a row at version 3 and versionCode 4, the list is fetched again, and
            // unless it now says 4 the listener gets ERROR_NOT_LISTED.
            if (info == null || (versionCode != null && versionCode != info.resVersion)) {
                fetchList()
                info = cache.getResInfo(resId)
            }
            val code = if (info == null || (versionCode != null && versionCode != info.resVersion)) ERROR_NOT_LISTED else loadSync(info)
            // info is not null here, since OK only comes from loadSync on a row that was found.
            if (code == OK) listener.onSuccess(info!!) else listener.onFailure(code)
        }
    }

    private fun fetchList(): Boolean {
        // The domain is joined to LIST_PATH with no separator, so it must end in a slash; a URL
        // that cannot be parsed gives false.
        val url = HttpUrl.parse(webCacheDomain + LIST_PATH)?.newBuilder()
            ?.addQueryParameter("platform", platform)
            ?.addQueryParameter("format", "xz")
            ?.build() ?: return false
        val data = try {
            LoadManager.client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                val json = JSONObject(resp.body()?.string() ?: return false)
                // The body is parsed before the status is checked, so a non-JSON error body lands
                // in the JSONException branch; after that, both the HTTP status and the body's own
                // code must say success.
                if (!resp.isSuccessful || json.optInt("code") != 200) return false
                json.optJSONArray("data") ?: return false
            }
        } catch (e: IOException) {
            Log.w(TAG, "package list failed: $e")
            return false
        } catch (e: JSONException) {
            Log.w(TAG, "package list unreadable: $e")
            return false
        }
        for (i in 0 until data.length()) {
            val item = data.optJSONObject(i) ?: continue
            // Entries without a resId are skipped, and packages missing from the list keep their
            // rows.
            val resId = item.optString("resId").takeIf { it.isNotEmpty() } ?: continue
            val version = item.optString("version")
            val old = cache.getResInfo(resId)
            // save replaces the row and also updates the ready set, so a change of version makes
            // getResIdByUrl stop mapping the package until it is loaded again.
            cache.save(WebResInfo().apply {
                resID = resId
                resVersion = version
                fullUrl = item.optString("fullUrl")
                fullMd5 = item.optString("md5")
                appID = item.optString("appId").takeIf { it.isNotEmpty() }
                isNeedPreload = item.optBoolean("preload")
                // A package stays ready only while the list names the version that is unpacked.
                state = if (old?.state == WebResInfo.STATE_READY && old.resVersion == version) WebResInfo.STATE_READY else WebResInfo.STATE_LISTED
            })
        }
        return true
    }

    @Synchronized
    private fun loadSync(info: WebResInfo): Int {
        val resId = info.resID ?: return ERROR_NOT_LISTED
        val commonDir = File(storage.getCommonPath(resId))
        // Example: a ready row whose common/<resId> was deleted is downloaded again.
        if (info.state == WebResInfo.STATE_READY && commonDir.exists()) return OK
        val archive = File(storage.getTmpPath(resId))
        archive.parentFile?.mkdirs()
        val md5 = download(info.fullUrl ?: return ERROR_DOWNLOAD, archive) ?: return ERROR_DOWNLOAD
        // download answers in lower-case hex, while the listed md5 may be in either case.
        if (!md5.equals(info.fullMd5, ignoreCase = true)) {
            archive.delete()
            return ERROR_MD5
        }
        // Old unpacked files go first, so files of another version never mix with the new ones.
        storage.deleteCommonRes(resId)
        if (!unpack(archive, commonDir)) {
            storage.deleteCommonRes(resId)
            archive.delete()
            return ERROR_UNPACK
        }
        // Only the archive of the unpacked version is kept.
        val tar = File(storage.getTarPath(info)!!)
        FileStorage.deleteDirectory(tar.parent!!)
        tar.parentFile?.mkdirs()
        archive.renameTo(tar)
        // The row becomes ready only after the files are in place.
        info.state = WebResInfo.STATE_READY
        cache.save(info)
        Log.i(TAG, "loaded $resId ${info.resVersion}")
        return OK
    }

    /** Saves the body of url into target and answers its md5 (lower-case hex), or null. */
    private fun download(url: String, target: File): String? {
        return try {
            val request = Request.Builder().url(url).build()
            LoadManager.client.newCall(request).execute().use { resp ->
                val body = resp.body()
                if (!resp.isSuccessful || body == null) return null
                // The digest is taken while the bytes are copied, so the body is read only once.
                val digest = MessageDigest.getInstance("MD5")
                DigestInputStream(body.byteStream(), digest).use { input ->
                    target.outputStream().use { input.copyTo(it) }
                }
                // Each byte becomes two hex digits, 32 characters in all.
                digest.digest().joinToString("") { "%02x".format(it) }
            }
        } catch (e: IOException) {
            Log.w(TAG, "download of $url failed: $e")
            null
        } catch (e: IllegalArgumentException) {
            // Request.Builder.url rejects a malformed URL with IllegalArgumentException.
            Log.w(TAG, "bad url $url")
            null
        }
    }

    private fun unpack(archive: File, dir: File): Boolean {
        return try {
            val head = ByteArray(XZ.HEADER_MAGIC.size)
            // The head comes from a separate stream, so the stream unpacked below still starts at
            // byte 0.
            val len = archive.inputStream().use { it.read(head) }
            BufferedInputStream(archive.inputStream()).use { input ->
                if (XzDecompressInputStream.matchesXzMagic(head, len)) {
                    val tar = TarArchiveInputStream(XzDecompressInputStream(input))
                    while (true) {
                        val entry = tar.nextEntry ?: break
                        writeEntry(dir, entry.name, entry.isDirectory, tar)
                    }
                } else {
                    // Anything that is not xz is read as zip; names are read as UTF-8, and Unicode
                    // extra fields are ignored.
                    val zip = ZipArchiveInputStream(input, "UTF-8", false)
                    while (true) {
                        val entry = zip.nextEntry ?: break
                        // Names without the UTF-8 flag are in the zip format's default code page.
                        val name = if (entry.generalPurposeBit.usesUTF8ForNames()) entry.name else zipNameEncoding.decode(entry.rawName)
                        writeEntry(dir, name, entry.isDirectory, zip)
                    }
                }
            }
            true
        } catch (e: IOException) {
            Log.w(TAG, "unpack of ${archive.name} failed: $e")
            false
        }
    }

    private fun writeEntry(dir: File, name: String, isDirectory: Boolean, input: InputStream) {
        val out = File(dir, name)
        // Canonical paths are compared, so an entry such as ../x throws; unpack then returns false
        // and loadSync clears common/<resId>.
        if (!out.canonicalFile.toPath().startsWith(dir.canonicalFile.toPath())) {
            throw IOException("entry outside the package: $name")
        }
        if (isDirectory) {
            out.mkdirs()
        } else {
            out.parentFile?.mkdirs()
            // Copies up to the end of the current entry, where both archive streams stop reading.
            out.outputStream().use { input.copyTo(it) }
        }
    }

    companion object {
        const val TAG = "WebResLoader"
        const val LIST_PATH = "api/webres/packages"

        /**
         * These are the codes passed to LoadResListener.onFailure; OK never reaches it.
         */
        const val OK = 0
        const val ERROR_NOT_LISTED = 1
        const val ERROR_DOWNLOAD = 2
        const val ERROR_MD5 = 3
        const val ERROR_UNPACK = 4
        const val ERROR_NOT_MAIN_PROCESS = 5

        /** Code page 437 for bytes 0x80-0xFF, the zip format's default for names. */
        private val zipNameEncoding by lazy {
            // high[i] is the byte 0x80 + i, so the i-th char of the table is what IBM437 gives for
            // that byte.
            val high = ByteArray(128) { (0x80 + it).toByte() }
            CharTableEncoding(String(high, Charset.forName("IBM437")).toCharArray())
        }
    }
}
