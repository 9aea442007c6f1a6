package com.netease.cloudmusic.mini.player.playback;

public interface IMusicPlayback {

    void performSetSubErrorCode(long pid, int taskId, int v);

    void muteTrigger(boolean mute);
}
