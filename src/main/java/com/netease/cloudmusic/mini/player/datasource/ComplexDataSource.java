/*
 * prepareFile blocks the caller. fetch asks for a play URL at BITRATE, checks it, and records
 * bitrate, md5 and size on the MusicInfo. It then has the shared NMVirtualFileManager fetch the
 * bytes under a cache id built from id, bitrate and md5. Afterwards the next song, if set and not
 * the same object, is fetched the same way on MiniMusicThreadPool with no callback, and its errors
 * are only printed. Every failure becomes a SourceException: network for no URL info or a failed
 * fetch, the URL's own code for an unplayable song, and IO when the cache was never created.
 */
package com.netease.cloudmusic.mini.player.datasource;

import com.netease.cloudmusic.mini.player.buffersource.NMCacheConfigHelper;
import com.netease.cloudmusic.mini.player.buffersource.NMCacheFileManagerHelper;
import com.netease.cloudmusic.mini.player.buffersource.NMCacheRequestCallback;
import com.netease.cloudmusic.mini.player.callback.HttpSongUrlCallback;
import com.netease.cloudmusic.mini.player.consts.AudioPlayerErrorCode;
import com.netease.cloudmusic.mini.player.meta.MusicInfo;
import com.netease.cloudmusic.mini.player.meta.UrlInfo;
import com.netease.cloudmusic.mini.player.network.IPlayerNetRequest;
import com.netease.cloudmusic.mini.player.util.MiniMusicThreadPool;
import com.netease.cloudmusic.miniplayer.PlayerNetRequestImpl;
import com.netease.cloudmusic.sdk.NMCommonCache.NMVirtualFileManager;

import java.io.File;
import java.io.IOException;

/**
 * A song played from the audio cache: its play URL comes from the open API, its bytes through
 * NMCacheRequestCallback into the cache, and the next song's are fetched once this one's are whole.
 */
public class ComplexDataSource extends ComplexBaseDataSource {

    /** How long the cache waits for one range of the audio. */
    static final long RANGE_TIMEOUT_MS = 20_000;
    static final int BITRATE = 128;

    private MusicInfo nextMusicMeta;
    private HttpSongUrlCallback<MusicInfo> callback;
    /**
     * volatile because fetch sets it while others may read it. It starts as HTTP and only ever
     * moves to CACHE.
     */
    private volatile DataSourceType dataSourceType = DataSourceType.HTTP;

    private ComplexDataSource(MusicInfo musicInfo, ComplexDataSourceConfig config) {
        super(musicInfo, config);
    }

    public static ComplexDataSource newInstance(MusicInfo musicInfo, ComplexDataSourceConfig config) {
        return new ComplexDataSource(musicInfo, config);
    }

    /**
     * The song that plays next, fetched into the cache ahead of time; null for none.
     */
    public void setNextMusicMeta(MusicInfo nextMusicMeta) {
        this.nextMusicMeta = nextMusicMeta;
    }

    public void setCallBack(HttpSongUrlCallback<MusicInfo> callback) {
        this.callback = callback;
    }

    @Override
    public DataSourceType getDataSourceType() {
        return dataSourceType;
    }

    @Override
    public ComplexDataSource clone() {
        // The clone shares musicInfo, config, nextMusicMeta and callback, copies the extra info,
        // and starts again at HTTP.
        ComplexDataSource source = withExtraInfoOf(newInstance(musicInfo, config));
        source.nextMusicMeta = nextMusicMeta;
        source.callback = callback;
        return source;
    }

    @Override
    public File prepareFile() throws SourceException {
        File file = fetch(musicInfo, callback, false);
        MusicInfo next = nextMusicMeta;
        // This is a reference comparison: the same MusicInfo object is not prefetched, but an
        // equal copy would be.
        if (next != null && next != musicInfo) {
            MiniMusicThreadPool.executeTask(() -> {
                try {
                    fetch(next, null, true);
                } catch (SourceException e) {
                    e.printStackTrace();
                }
            });
        }
        return file;
    }

    private File fetch(MusicInfo music, HttpSongUrlCallback<MusicInfo> urlCallback, boolean prefetch) throws SourceException {
        // A new request object for each fetch, so the prefetch and the main fetch never share one.
        IPlayerNetRequest netRequest = new PlayerNetRequestImpl();
        UrlInfo urlInfo = netRequest.getSongUrlInfo(music.getId(), BITRATE);
        if (urlInfo == null) {
            throw new SourceException("no play url for " + music.getId(), AudioPlayerErrorCode.PLAY_ERROR_CODE.ERROR_NETWORK);
        }
        // A URL with a non-OK code is reported under that code.
        if (urlInfo.getUrl() == null || urlInfo.getCode() != UrlInfo.ResponseCode.OK) {
            throw new SourceException("song " + music.getId() + " can't be played: " + urlInfo.getCode(), urlInfo.getCode());
        }
        NMVirtualFileManager fileManager = NMCacheFileManagerHelper.INSTANCE.getFileManager();
        if (fileManager == null) {
            throw new SourceException("no audio cache", AudioPlayerErrorCode.PLAY_ERROR_CODE.ERROR_IO);
        }
        // These writes change the caller's MusicInfo, so a prefetch fills in the next song's
        // object before it plays.
        music.setCurrentBitRate(urlInfo.getBr());
        music.setCurrentMd5(urlInfo.getMd5());
        music.setCurrentfilesize(urlInfo.getSize());
        // E.g. id 42, br 128 and md5 ab12 give "42_128_ab12"; another bitrate or file gives
        // another cache entry.
        String cacheId = music.getId() + "_" + urlInfo.getBr() + "_" + urlInfo.getMd5();
        // Only the main fetch marks the source as CACHE, when getCacheComplete reports the file
        // already whole; a prefetch never changes this source's type.
        if (!prefetch && NMCacheConfigHelper.INSTANCE.getCacheComplete(fileManager, cacheId, 0)) {
            dataSourceType = DataSourceType.CACHE;
        }
        NMCacheRequestCallback request = new NMCacheRequestCallback(netRequest, music, urlInfo, urlCallback, prefetch);
        try {
            // Blocks until the cache holds the whole file, with RANGE_TIMEOUT_MS as the wait for
            // each range; NMCacheRequestCallback is handed the net request and URL for the missing
            // bytes.
            File file = fileManager.Fetch(cacheId, urlInfo.getSize(), request, RANGE_TIMEOUT_MS);
            // Only the main fetch has a callback, so only it reports 100 percent when the file is
            // ready.
            if (urlCallback != null) {
                urlCallback.updateDownloadPercent(urlInfo.getId(), "100", urlCallback.getDownloadSpeed(), urlInfo.getSize());
            }
            return file;
        } catch (IOException e) {
            // Any IOException from the cache fetch is reported as a network error with its
            // message.
            throw new SourceException(e.getMessage(), AudioPlayerErrorCode.PLAY_ERROR_CODE.ERROR_NETWORK);
        }
    }
}
