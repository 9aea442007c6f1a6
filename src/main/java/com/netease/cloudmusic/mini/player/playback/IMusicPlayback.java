/*
 * Lets callers set a sub error code for a source and toggle mute.
 */
package com.netease.cloudmusic.mini.player.playback;

public interface IMusicPlayback {

    void performSetSubErrorCode(long sourceId, int reason, int subCode);

    void muteTrigger(boolean mute);
}
