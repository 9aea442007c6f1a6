/*
 * ComplexDataSource calls updateDownloadPercent with "100" and getDownloadSpeed's value once a
 * song's bytes are fetched. It also hands the whole callback to NMCacheRequestCallback.
 */
package com.netease.cloudmusic.mini.player.callback;

/**
 * What a data source reports back while it fetches a song's URL and bytes.
 *
 * @param <T> the music the data source plays
 */
public interface HttpSongUrlCallback<T> {

    void onSongUrlInfoError(long musicId, int errorCode);

    void onErrorWithSubCode(long sourceId, int reason, int subCode);

    void networkExceptionHappened(long id, long byteInCount, int byteInCountCacheSpeed);

    void updateDownloadPercent(long id, String percent, int downloadSpeed, long size);

    int getDownloadSpeed();

    void onPrepareDataSourceHintOrError();
}
