/*
 * The service surface that the playback engine and player managers call back into. It gives access
 * to the Android context and Service, and to messages toward the client. It offers two handlers,
 * main and player, for running or delaying work and for receivers. It also controls playback: the
 * play variants, seek, stop, play mode, position and the current list. Hints, errors, audio focus
 * events and business callbacks flow back through the on methods.
 */
package com.netease.cloudmusic.mini.player.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.netease.cloudmusic.mini.player.datasource.IDataSource;
import com.netease.cloudmusic.mini.player.meta.MusicInfo;
import com.netease.cloudmusic.mini.player.playermanager.IPlayerManager;

import java.io.Serializable;
import java.util.List;

/**
 * What the playback engine and the player managers ask of the play service.
 */
public interface IPlayService {

    Context context();

    Service service();

    /**
     * The client message takes only a Serializable payload, while the player handler message takes
     * any Object.
     */
    void sendMessageToClient(int what, int arg1, int arg2, Serializable obj);

    void sendMusicInfoToClient(MusicInfo musicInfo, int position);

    void sendCoverToClient();

    void sendMessageByPlayerHandler(int what, int arg1, int arg2, Object obj);

    void sendMessageDelayByPlayerHandler(int what, int delay);

    void sendEmptyMessageByPlayerHandler(int what);

    void registerBroadCastRecieverOnPlayerHandler(BroadcastReceiver receiver, IntentFilter filter);

    void unRegisterBroadCastRecieverOnPlayerHandler(BroadcastReceiver receiver);

    Handler getPlayerHandler();

    void runOnMainHandler(Runnable runnable);

    void runOnPlayerHandler(Runnable runnable);

    void runOnMainHandlerDelay(Runnable runnable, int delay);

    void runOnPlayerHandlerDelay(Runnable runnable, int delay);

    void removePlayerHandlerRunnable(Runnable runnable);

    void removeMainHandlerRunnable(Runnable runnable);

    void setNextDataSourceIfNeed();

    void saveCurrentPosition(int number);

    IPlayerManager getCurrentPlayerManager();

    IPlayerManager getMusicPlayerMananger();

    int getAudioFocus();

    void stopForegroundWrapper(boolean removeNotification);

    void togglePlayerTimer(boolean enable);

    void stop(Boolean selfDestroy, int reason);

    void stop(Boolean selfDestroy, int reason, boolean notifyPlayerManager);

    void playOrResume();

    void play();

    void play(int position);

    void playTarget(int startTime, int position);

    void playTargetBitrate(int startTime, int islocal, boolean isClick);

    void playDataSource(IDataSource<MusicInfo> dataSource, int startTime);

    void gotoPlay();

    void seek(int position);

    void setPlayResource(int what, Intent intent);

    void setPlayMode(int playMode);

    int getPlayMode();

    boolean isPlayModeOneLoop();

    boolean switchPlayModeWithCurPlayType(int playMode, int playType);

    int getCurrentStreamPosition();

    IDataSource getPlayBackDataSource();

    float getPlaySpeed();

    int getCurrentIndex();

    long getCurrentId();

    long getCurrentMusicId();

    long getMusicStartLogTime();

    List getRefs();

    MusicInfo getCurrentMusic();

    /**
     * onHint is overloaded on its second argument. Java picks the long overload over the Object
     * one for a primitive, so onHint(1, 5) widens 5 to long and never boxes it.
     */
    void onHint(int code);

    void onHint(int hint, long arg);

    void onHint(int hint, Object arg);

    void onError(int what, String message);

    boolean isBackground();

    boolean isActivityVisible();

    void onAudioPause();

    void onAudioFocusPlay();

    void onAudioBecomingNosiy();

    /**
     * Varargs let a business callback carry any number of extra values; passing none gives an
     * empty array.
     */
    void onBizCallback(String action, int code, Object... args);
}
