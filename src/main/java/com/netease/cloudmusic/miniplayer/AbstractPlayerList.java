/*
 * Supplies shared state and defaults for play queues: a public list of references and a current
 * index, with most interface hooks left as no-ops for subclasses to override. Replacing or
 * clearing the list resets the index to NOT_FOUND, so a subclass must locate its position again
 * afterwards. Static createPlayer overloads fill in defaults and pick a concrete queue from the
 * play mode.
 */
package com.netease.cloudmusic.miniplayer;

import android.os.Message;

import com.netease.cloudmusic.mini.player.meta.MusicInfo;
import com.netease.cloudmusic.mini.player.playermanager.PlayExtraInfo;
import com.netease.cloudmusic.mini.player.playlist.IPlayerList;
import com.netease.cloudmusic.mini.player.service.IPlayService;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractPlayerList<T> implements IPlayerList<T> {

    public List<T> refs = new ArrayList<T>();
    /**
     * Starts at 0 on construction, not NOT_FOUND; only setRefs and clearPlayerList set the
     * sentinel.
     */
    public int currentIndex;


    public void onPlayerListCleared() {
    }

    /**
     * Keeps the caller's list object itself, so later changes made through either reference are
     * seen by both; a null list is accepted and handled by the null checks below.
     */
    public void setRefs(List<T> refs) {
        this.currentIndex = NOT_FOUND;
        this.refs = refs;
    }

    @Override
    public void clearPlayerList() {
        if (refs != null) {
            refs.clear();
        }
        currentIndex = NOT_FOUND;
        // Runs after the list is emptied and the index reset, so overrides see the cleared state.
        onPlayerListCleared();
    }

    @Override
    public int getPlayerListLen() {
        return refs != null ? refs.size() : 0;
    }

    @Override
    public List<T> getRefs() {
        return refs;
    }

    @Override
    public List<T> getRefsForPlayModeChange() {
        return getRefs();
    }

    @Override
    public void setCurrentIndex(int currentIndex, boolean needLoadPlaylist) {

    }

    @Override
    public void handleMessage(Message msg) {

    }

    @Override
    public void onDestory(IPlayerList iPlayerList) {

    }

    @Override
    public boolean savePlayListCache() {
        // Reports by default that no cache was saved.
        return false;
    }

    public static BasePlayList createPlayer(IPlayService playService, List<MusicInfo> musics, int controlPlayMode, MusicInfo music,
                                            Boolean bFilterBlurBlock) {
        return createPlayer(playService, musics, controlPlayMode, music, false, true, null, null, bFilterBlurBlock);
    }

    public static BasePlayList createPlayer(IPlayService playService, List<MusicInfo> musics, int controlPlayMode, MusicInfo music) {
        // Defaults: hidden list off, backup list on, null extra info and extra object, and
        // bFilterBlurBlock true.
        return createPlayer(playService, musics, controlPlayMode, music, false, true, null, null, true);
    }

    public static BasePlayList createPlayer(IPlayService playService, List<MusicInfo> musics, int controlPlayMode, MusicInfo music,
                                            boolean isEnableHiddenPlayList, boolean isEnableBackupPlayList,
                                            PlayExtraInfo playExtraInfoForBackupList, Object extra) {
        return createPlayer(playService, musics, controlPlayMode, music, isEnableHiddenPlayList, isEnableBackupPlayList, playExtraInfoForBackupList, extra, true);
    }

    public static BasePlayList createPlayer(IPlayService playService, List<MusicInfo> musics, int controlPlayMode, MusicInfo music,
                                            boolean isEnableHiddenPlayList, boolean isEnableBackupPlayList,
                                            PlayExtraInfo playExtraInfoForBackupList, Object extra,
                                            Boolean bFilterBlurBlock) {
        // Mode 2 gives a ShufflePlayerList, 1 or 6 a LoopPlayList, 3 a OneLoopPlayList, and any
        // other value, such as 5, falls back to LoopPlayList, so the returned list is never null.
        BasePlayList pl = null;
        // 按播放模式选择播放列表实现
        if (controlPlayMode == 2) {
            pl = new ShufflePlayerList(musics, music);
        } else if (controlPlayMode == 1 || controlPlayMode == 6) {
            pl = new LoopPlayList(musics, music);
        } else if (controlPlayMode == 3) {
            pl = new OneLoopPlayList(musics, music);
        } else {
            pl = new LoopPlayList(musics, music);
        }

        return pl;
    }

}
