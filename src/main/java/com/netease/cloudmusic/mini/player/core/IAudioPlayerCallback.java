/*
 * Each event passes the player that raised it, so one callback can serve several players;
 * onBlocked alone carries none. onError and onInfo return a boolean, as MediaPlayer's listeners
 * do.
 */
package com.netease.cloudmusic.mini.player.core;

/**
 * Events of an {@link IAudioPlayer}, delivered on the thread that created it.
 */
public interface IAudioPlayerCallback {

    void onPrepared(IAudioPlayer player);

    void onCompletion(IAudioPlayer player);

    /**
     * @param extra the source's error code, e.g. a trial limit of the song
     */
    boolean onError(IAudioPlayer player, int what, int extra, int subCode);

    /**
     * @param what MediaPlayer.MEDIA_INFO_BUFFERING_START or MEDIA_INFO_BUFFERING_END
     */
    boolean onInfo(IAudioPlayer player, int what, int extra);

    void onSeekComplete(IAudioPlayer player);

    void onTrackChanged(IAudioPlayer player, long curTrack);

    void onPositionChanged(IAudioPlayer player, long totalTime, long playPosition);

    void onBlocked(int id, int index, int blockTime);
}
