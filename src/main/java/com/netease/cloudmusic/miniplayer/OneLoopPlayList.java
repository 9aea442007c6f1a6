/*
 * A LoopPlayList over the given songs and starting song that reports play mode 3.
 */
package com.netease.cloudmusic.miniplayer;

import com.netease.cloudmusic.mini.player.meta.MusicInfo;

import java.util.List;

/**
 * Uses LoopPlayList navigation unchanged; only the reported play mode differs.
 */
public class OneLoopPlayList extends LoopPlayList {
    /**
     * Hands both arguments to LoopPlayList unchanged.
     */
    public OneLoopPlayList(List<MusicInfo> refs, MusicInfo initMusic) {
        super(refs, initMusic);
    }

    @Override
    public int getPlayMode() {
        return 3;
    }
}
