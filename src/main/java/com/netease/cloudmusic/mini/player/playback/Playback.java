/*
 * The contract between the play service and a playback engine. The service hands the engine a data
 * source with a business provider, drives play, pause, seek, volume and speed, and can line up
 * another source with prepareNextPlay before switchToNextDataSource. The engine reports back
 * through Callback and asks the service's business side through BizProvider. State is a plain int
 * that both getState and setState use.
 */
package com.netease.cloudmusic.mini.player.playback;

import com.netease.cloudmusic.mini.player.datasource.IDataSource;
import com.netease.cloudmusic.mini.player.meta.BizMusicMeta;

/**
 * The playback engine the play service drives.
 *
 * @param <T> the music it plays
 */
public interface Playback<T> {

    void play(IDataSource<T> dataSource, BizProvider<T> bizProvider);

    void pause();

    void resume();

    void start();

    void stop(boolean notifyListeners, boolean isCompletelyStop);

    void seekTo(int position);

    int getState();

    void setState(int state);

    boolean isBuffering();

    boolean isPausing();

    boolean isPlaying();

    boolean isRealPlaying();

    boolean isConnected();

    float getVolume();

    void setVolume(float volume);

    void setPlaySpeed(float speed);

    int getCurrentStreamPosition();

    void setCurrentStreamPosition(int pos);

    int getPlayerCurrentPosition();

    int getPlayedTime(String playUrl);

    int getPlayedTimeWithSpeed(String playUrl);

    IDataSource<T> getCurrentDataSource();

    IDataSource<T> getNextDataSource();

    void prepareNextPlay(IDataSource<T> newDataSource, BizProvider<T> bizProvider);

    void switchToNextDataSource();

    void setCallback(Callback<T> callback);

    Callback<T> getCallback();

    String getPlayBufferLogs();

    /**
     * What the engine tells the service.
     */
    interface Callback<T> {

        void onPlaybackStatusChanged(int state);

        void onMetadataChanged(BizMusicMeta<T> metadata);

        void onPrepared();

        void onCompletion();

        void onSeekComplete();

        void onTrackChanged(long id);

        void onPositionChanged(long position);

        void onBlock(int type, int reason, int arg);

        /**
         * The error reports its source as a string id, unlike the long id in onTrackChanged, and
         * any further values ride in args.
         */
        void onError(int what, int extra, int subCode, String sourceId, Object... args);
    }

    /**
     * What the engine asks of the service's business side.
     */
    interface BizProvider<T> {

        /**
         * The music object, its stream position, two reference strings and an index go to the
         * client in one call.
         */
        void sendXiaoIceMusicInfoToClient(T musicInfo, int streamPosition, String ref, String refType, int index);

        boolean isCurrentMusicPlayingAudition();

        String getAlbumImage();

        String getAlbumName();

        String getSingerName();
    }
}
