/*
 * The player is given a data source, prepared asynchronously and then started. Prepare's outcome
 * arrives as onPrepared or onError on the IAudioPlayerCallback set with setAudioCallback. Volume,
 * speed, stream type and position notifications are set through the same interface.
 */
package com.netease.cloudmusic.mini.player.core;

import com.netease.cloudmusic.mini.player.datasource.IDataSource;

import java.io.IOException;

/**
 * The engine that decodes and plays one data source at a time.
 */
public interface IAudioPlayer {

    void setBlockDetectThreshold(int blockMs);

    void setAudioCallback(IAudioPlayerCallback callback);

    void setPositionNotification(int intervalMs);

    void setAudioStreamType(int streamType);

    void setVolume(float volume);

    void setVolume(float left, float right);

    void resetVolume();

    void setPlaySpeed(float speed);

    void mute(boolean mute);

    /**
     * Declared to throw IOException, which covers a data source's SourceException.
     */
    void setDataSource(IDataSource dataSource) throws IOException;

    void prepareAsync();

    void start();

    void pause();

    void reset();

    void release();

    void seekTo(int position);

    boolean isPlaying();

    boolean isPreparing();

    boolean isBuffering();

    int getCurrentPosition();

    int getAudioSessionId();

    int getPlayedTime(String id);

    int getPlayedTimeWithSpeed(String id);

    void setSubErrorCode(int subCode);
}
