/*
 * Owns the play queue for one play type on the service side: its items as T refs and as MusicInfo,
 * the current index and play mode, and the data sources built from them. Life-cycle calls follow
 * the service's onCreate, onStartCommand and onDestroy, and handler messages arrive through
 * handleMessage. The rest answers the service's questions about the current, next and previous
 * item and source, and logs the start and end of each song. updatePlayerManager and
 * onSwitchPlayerManager let the service swap in another manager.
 */
package com.netease.cloudmusic.mini.player.playermanager;

import android.content.Intent;
import android.os.Message;

import com.netease.cloudmusic.mini.player.config.MusicEndConfig;
import com.netease.cloudmusic.mini.player.datasource.IDataSource;
import com.netease.cloudmusic.mini.player.meta.MusicInfo;
import com.netease.cloudmusic.mini.player.playermanager.base.PlayerListManagerParamsBundle;

import java.util.List;

/**
 * Keeps what the service plays for one play type: its list, position, mode and data sources.
 *
 * @param <T> the list's item
 */
public interface IPlayerManager<T> {

    void handleMessage(Message msg);

    void onCreate();

    void onDestroy();

    void onStartCommand(Intent intent, int flags, int startId);

    void registerReceiver();

    void unRegisterReceiver();

    int getPlayType();

    int getPlayMode();

    int getCurrentIndex();

    boolean canSwitchByUser();

    boolean checkIfStopWhenPlayComplete();

    /**
     * This is the only method with a default, an empty body, so managers that ignore preparation
     * need not implement it.
     */
    default void onPrepared() {
    }

    void onPlaybackStatusChanged(int state);

    void onMusicStart();

    void onMusicEnd(Boolean uiChange, int errorCode, MusicEndConfig musicEndConfig);

    void logMusicStart();

    void logMusicEnd(Boolean isComplete, int error, MusicEndConfig config);

    /**
     * The return type is raw, so it says nothing about the item type of the manager returned.
     */
    IPlayerManager updatePlayerManager(PlayerListManagerParamsBundle bundle, MusicEndConfig musicEndConfig);

    void onSwitchPlayerManager(PlayerListManagerParamsBundle bundle, MusicEndConfig musicEndConfig);

    T getCurrentRef();

    T getNextRef();

    T getPrevRef();

    List<T> getRefs();

    List<MusicInfo> getMusics();

    MusicInfo getCurrentMusic();

    MusicInfo getNextMusic();

    MusicInfo getPrevMusic();

    MusicInfo goNextMusic();

    MusicInfo goPriviousMusic();

    MusicInfo removeMusic(MusicInfo musicInfo);

    void goToPlayRef(MusicInfo musicInfo, int playType, MusicEndConfig musicEndConfig);

    void checkToUpdateMusicPlayRecord(int position);

    /**
     * The overloads without arguments return a raw IDataSource, while the one taking a flag and
     * the WithoutSwitch ones are typed to MusicInfo.
     */
    IDataSource getDataSource();

    IDataSource<MusicInfo> getDataSource(boolean isAutoChange);

    IDataSource getNextDataSource();

    IDataSource<MusicInfo> getNextDataSourceWithoutSwitch();

    IDataSource getPrevDataSource();

    IDataSource<MusicInfo> getPrevDataSourceWithoutSwitch();

    IDataSource getTargetBitrateDataSource(int targetBitrate);

    IDataSource getTargetDataSource();

    IDataSource goToDataSource();

    IDataSource goNextDataSource(boolean canStartImmediately, MusicEndConfig musicEndConfig);

    IDataSource goPrevDataSource(boolean canStartImmediately, MusicEndConfig musicEndConfig);
}
