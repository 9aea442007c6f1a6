/*
 * Plays music id 1007 through ComplexDataSource twice to check the cache helpers. The first
 * prepare fetches over HTTP and leaves one complete cache entry, the second is served from cache,
 * and deleteCacheInfo removes both the entry and its file.
 */
package com.netease.cloudmusic.mini.player.buffersource

import com.netease.cloudmusic.mini.player.datasource.ComplexBaseDataSource
import com.netease.cloudmusic.mini.player.datasource.ComplexDataSource
import com.netease.cloudmusic.mini.player.datasource.IDataSource
import com.netease.cloudmusic.mini.player.meta.MusicInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testsupport.TestSdk
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NMCacheConfigHelperTest {

    @Test
    fun cacheQueriesReportAndDeleteWhatTheCacheHolds() {
        TestSdk.attach()
        TestSdk.loginUser()
        val fileManager = NMCacheFileManagerHelper.getAudioFileManager(File(RuntimeEnvironment.getApplication().cacheDir, "miniPlayer").path, 100)
        // Clears any entry for 1007 first, so the first prepare cannot be served from cache.
        NMCacheConfigHelper.deleteCacheInfo(fileManager, "1007")
        val source = ComplexDataSource.newInstance(MusicInfo().apply { id = "1007" }, ComplexBaseDataSource.ComplexDataSourceConfig())
        val file = source.prepareFile()
        assertEquals(IDataSource.DataSourceType.HTTP, source.dataSourceType)

        // The single entry reports the music id as a number, a bitrate of 128000, and a cd_size
        // equal to the prepared file's length.
        val cached = NMCacheConfigHelper.getCacheFiles(fileManager, "1007").single()
        assertTrue(cached.cached)
        assertEquals(1007L, cached.musicId)
        assertEquals(128000, cached.musicBitrate)
        assertEquals(file.length(), cached.cd_size)
        assertTrue(NMCacheConfigHelper.getAllCacheFiles(fileManager).any { it.id == cached.id })

        // A new source for the same id now finds the complete cache.
        val again = ComplexDataSource.newInstance(MusicInfo().apply { id = "1007" }, ComplexBaseDataSource.ComplexDataSourceConfig())
        again.prepareFile()
        assertEquals(IDataSource.DataSourceType.CACHE, again.dataSourceType)

        NMCacheConfigHelper.deleteCacheInfo(fileManager, "1007")
        assertFalse(NMCacheConfigHelper.getCacheComplete(fileManager, "1007"))
        assertFalse(file.exists())
    }
}
