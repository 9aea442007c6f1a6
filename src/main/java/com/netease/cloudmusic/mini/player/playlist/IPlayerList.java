/*
 * Declares a play queue over references of type T. The queue is seeded from a full list plus a
 * starting reference, then read or moved forward and back, edited by inserts and removals, and
 * cleared. It also has lifecycle hooks for handler messages, teardown and cache saving.
 */
package com.netease.cloudmusic.mini.player.playlist;

import android.os.Message;

import com.netease.cloudmusic.mini.player.meta.MusicInfo;

import java.util.List;

/**
 * 播放链表抽象
 */
public interface IPlayerList<T> {
    public static final String TAG = "IPlayerList";

    /**
     * Size ceiling shared by implementations; nothing in the interface itself enforces it.
     */
    public static final int PLAYINGLIST_MAX_COUNT = 10000;

    public static final int REMOVE_MUSIC_FAIL = -1;

    /**
     * Index sentinel for no current position; Integer.MIN_VALUE cannot clash with a real list
     * index, which is never negative.
     */
    public static final int NOT_FOUND = Integer.MIN_VALUE;

    // 初始化播放链表
    public void initWithRefs(List<T> allData, T ref);

    // 当前的播放模式
    public int getPlayMode();

    // 获取下一条播放的音乐
    public T getNext();

    // 获取上一条播放的音乐
    public T getPrevious();

    // 获取当前正在播放的音乐
    public T getCurrentRef();

    public String getCurrentRefId();

    // seek当前indexId
    public long goTo(Long id);

    public T goTo(T ref);

    // 移到下一条播放的音乐
    public T goNext();

    // 移到上一条播放的音乐
    public T goPrevious();

    // 清空播放列表数据
    public void clearPlayerList();

    // 删除播放数据
    public void removeRef(Long ref);

    // 获取列表长度
    public int getPlayerListLen();

    public List<T> getRefs();

    public List<T> getRefsForPlayModeChange();

    public MusicInfo removeMusic(MusicInfo curMusic);

    public void setCurrentIndex(int currentIndex, boolean needLoadPlaylist);

    public int getCurrentIndex();

    public List<T> addRefAfterCurrentIndex(List<T> refs);

    public T removeRef(T ref);

    public T removeRefs(List<T> refs);

    public List<T> addRef(List<T> newRefs, int index, List<T> deletedRefs, List<T> insertedRefs);

    public void handleMessage(Message msg);

    public void onDestory(IPlayerList iPlayerList);

    public boolean savePlayListCache();

}
