/*
 * Runs music playback as an Android service that clients drive through the PlayController binder
 * returned from onBind. Binder calls arrive on binder threads and become Messages for
 * PlayerHandler, which runs on a dedicated HandlerThread. PlayerHandler either acts on the static
 * playback directly or forwards list commands to the static IPlayerManager that setPlayResource
 * builds or updates for the current playType. The LocalPlayback created in onCreate reports events
 * through the Playback.Callback methods here, which hop onto the player thread and relay them to
 * the client via sendMessageToClient. The fields playType and playMode are shared state:
 * setPlayResource writes them and message 169 resets them.
 */
package com.netease.cloudmusic.mini.player.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.netease.cloudmusic.mini.player.PlayerLog;
import com.netease.cloudmusic.mini.player.aidl.PlayControllCallback;
import com.netease.cloudmusic.mini.player.aidl.PlayController;
import com.netease.cloudmusic.mini.player.buffersource.NMCacheFileManagerHelper;
import com.netease.cloudmusic.mini.player.callback.HttpSongUrlCallback;
import com.netease.cloudmusic.mini.player.config.MusicEndConfig;
import com.netease.cloudmusic.mini.player.config.PlayerConfig;
import com.netease.cloudmusic.mini.player.datasource.ComplexDataSource;
import com.netease.cloudmusic.mini.player.datasource.IDataSource;
import com.netease.cloudmusic.mini.player.meta.BizMusicMeta;
import com.netease.cloudmusic.mini.player.meta.MusicInfo;
import com.netease.cloudmusic.mini.player.meta.virtual.SimpleMusicInfo;
import com.netease.cloudmusic.mini.player.playback.IMusicPlayback;
import com.netease.cloudmusic.mini.player.playback.Playback;
import com.netease.cloudmusic.mini.player.playermanager.FMPlayerManager;
import com.netease.cloudmusic.mini.player.playermanager.IPlayerManager;
import com.netease.cloudmusic.mini.player.playermanager.MusicPlayerManager;
import com.netease.cloudmusic.mini.player.playermanager.PlayExtraInfo;
import com.netease.cloudmusic.mini.player.playermanager.base.PlayerListManagerParamsBundle;
import com.netease.cloudmusic.mini.player.util.MiniMusicThreadPool;
import com.netease.cloudmusic.mini.player.utils.AudioCommonUtils;
import com.netease.cloudmusic.miniplayer.LocalPlayback;
import com.netease.cloudmusic.miniplayer.NetworkUtils;
import com.netease.cloudmusic.miniplayer.PlayHelper;
import com.netease.cloudmusic.miniplayer.SerializableParcel;
import com.netease.cloudmusic.minisdkbase.song.SongDataSource;
import com.netease.cloudmusic.minisdkbase.utils.MiniSDKContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One object is both the IPlayService the player managers and playback work against and the
 * callback target, so onCreate hands it to LocalPlayback as Playback.Callback and playDataSource
 * hands it to ComplexDataSource as its song URL callback.
 */
public class PlayService extends Service implements IPlayService, Playback.Callback<MusicInfo>,HttpSongUrlCallback<MusicInfo> {

    public static final String TAG = "PlayService";

    /**
     * Null until setPlayResource runs initPlayerManager, and set back to null by message 169 and
     * by onDestroy. Most methods copy it into a local before the null check, so a reset between
     * the check and the use cannot null the reference they act on.
     */
    public static IPlayerManager playerManager;
    /**
     * Created in onCreate. Static helpers such as getPlayerPosition, getStreamPosition and
     * getPlayState dereference it without a null check, so they assume the service has been
     * created in this process.
     */
    public static Playback<MusicInfo>  playback;
    /**
     * Set to the running service in onCreate.
     */
    public static PlayService instance;
    /**
     * Single client callback slot written by setCallback. sendMessageToClient sends every outgoing
     * notification through it, so a client must register before any event is reported.
     */
    public PlayControllCallback callback;
    /**
     * The player thread. runOnPlayerHandler and handleMessageOnPlayerThread compare the current
     * thread id with its id to choose between running work inline and queueing it.
     */
    public HandlerThread handlerThread;
    /**
     * Built on handlerThread's looper in onCreate, so every message it handles runs on the player
     * thread.
     */
    public PlayerHandler playerHandler;
    /**
     * Assigned by playDataSource only after the source has passed its metadata null checks.
     */
    public IDataSource dataSource;//当前播放的数据源
    /**
     * Play mode value. isPlayModeOneLoop treats 3 as single-track loop, which silences
     * next/previous notifications for automatic advances and makes handleErrorSubCode return
     * without skipping.
     */
    public int playMode = 0;
    /**
     * Play type value. createPlayerManager maps 2 to MusicPlayerManager and 6 to FMPlayerManager,
     * and message 169 restores 3, the same value getPlayTypeInner reports when there is no
     * manager.
     */
    public int playType = 3;
    /**
     * Created when the field is initialised, so it is bound to the looper of the thread that
     * constructs the service.
     */
    public Handler handler = new Handler();

    /**
     * Binder handed to every client in onBind. Its methods run on binder threads, so commands are
     * handed to the player thread as messages, while the query methods read playback or manager
     * state directly.
     */
    public PlayController playController = new PlayController.Stub() {
        @Override
        public float getAudioVolume() throws RemoteException {
            return playback == null ? 1 : playback.getVolume();
        }

        @Override
        public void call(int what, int arg1, int arg2, SerializableParcel obj) throws RemoteException {
            // Play/resume (1) and pause (6) are dropped while a message of the same kind is still
            // queued, so a burst of identical requests collapses into one.
            if (what == 1 || what == 6) {//这两种指令需要忽略多余的指令
                if (playerHandler.hasMessages(what)) {
                    return;
                }
            }
            // The Serializable is unwrapped from the parcel here, so handler cases see the raw
            // object. obj itself must not be null.
            Message msg = playerHandler.obtainMessage(what, arg1, arg2, obj.serializable);
            // Runs at once if this is already the player thread; otherwise the message is queued,
            // or dropped if the thread has quit.
            handleMessageOnPlayerThread(msg);
        }


        @Override
        public int getPlaybackState() throws RemoteException {
            // Reports state 7 before onCreate has built the playback.
            return playback == null ? 7 : playback.getState();
        }

        @Override
        public boolean isMusicCacheComplete(long musicId) throws RemoteException {
            return false;
        }


        @Override
        public void call2(int what, int arg1, int arg2, Intent intent) throws RemoteException {
            // No deduplication here, and the Intent itself becomes msg.obj, which is what cases
            // 163 and 167 cast it to.
            Message msg = playerHandler.obtainMessage(what, arg1, arg2, intent);
            handleMessageOnPlayerThread(msg);
        }

        @Override
        public void addRPCCallback(String key, PlayControllCallback callback) throws RemoteException {

        }


        @Override
        public int getAudioSessionId() throws RemoteException {
            return 0;
        }

        @Override
        public void setCallback(PlayControllCallback callback) throws RemoteException {
            // Overwrites any earlier registration, so only the most recent client receives
            // notifications.
            PlayService.this.callback = callback;
        }


        @Override
        public boolean isPlayerNotInit() throws RemoteException {
            return false;
        }

        @Override
        public boolean isPlayingSportRadio() throws RemoteException {
            return false;
        }

        @Override
        public int getCurrentTime() throws RemoteException {
            // Goes through the static getStreamPosition, which reads playback without a null
            // check.
            return getStreamPosition();
        }

        @Override
        public int getPlayType() throws RemoteException {
            return getPlayTypeInner();
        }

        @Override
        public int getCurrentPlayIndex() throws RemoteException {
            return 0;
        }

        @Override
        public boolean isVehiclePlayerManager() throws RemoteException {
            return false;
        }

        @Override
        public int getPlayMode() throws RemoteException {
            return PlayService.this.getPlayMode();
        }

        @Override
        public int getPlayingState() throws RemoteException {
            return 0;
        }


        @Override
        public boolean isPlayingMusicInfo() throws RemoteException {
            return false;
        }

        @Override
        public boolean isPlayingRadioInfo() throws RemoteException {
            return false;
        }

        @Override
        public boolean isPlayingProgramInfo() throws RemoteException {
            return false;
        }


        @Override
        public SimpleMusicInfo getPlayingSimpleMusic() throws RemoteException {
            // Null when no manager exists or the manager has no current track.
            MusicInfo musicInfo = PlayService.this.getCurrentMusic();
            if (musicInfo != null) {
                return musicInfo.toSimpleMusicInfo();
            }
            return null;
        }

        @Override
        public boolean canAddMusicToNextPlay() throws RemoteException {
            return false;
        }

        @Override
        public boolean isDlnaPlaying() throws RemoteException {
            return false;
        }

        @Override
        public boolean isStopPlayAfterComplete() throws RemoteException {
            return false;
        }

        @Override
        public boolean isPlayingRadio(long id) throws RemoteException {
            return false;
        }

        @Override
        public boolean isPlayingProgram(long id) throws RemoteException {
            return false;
        }

        @Override
        public boolean isPlayingPausedByUserOrStopped() throws RemoteException {
            return false;
        }

        @Override
        public boolean isRealPlaying() throws RemoteException {
            return false;
        }

        @Override
        public boolean isPlayingListenedFullTrialMusic() throws RemoteException {
            return false;
        }

        @Override
        public boolean isPlayingFullTrialMusic() throws RemoteException {
            return false;
        }
    };

    @Override
    public void sendMessageToClient(int what, int arg1, int arg2, Serializable obj) {
        try {
            callback.callback(what, arg1, arg2, new SerializableParcel(obj));
        } catch (RemoteException e) {
            PlayerLog.logAbnormal("PlayService", "sendMessageToClient 主进程不存活，playControllCallback.callback");
            e.printStackTrace();
        }
    }



    /**
     * These static accessors read playback directly and throw a NullPointerException if called
     * before onCreate has created it.
     */
    public static int getPlayerPosition() {
        return playback.getPlayerCurrentPosition();
    }

    public static int getPlayedTime(String id) {
        return playback.getPlayedTime(id);
    }

    public static int getPlayedTimeWithSpeed(String id) {
        return playback.getPlayedTimeWithSpeed(id);
    }

    public static Playback<MusicInfo> getPlayback() {
        return playback;
    }

    @Override
    public void setNextDataSourceIfNeed() {

    }

    @Override
    public void saveCurrentPosition(int number) {

    }

    /**
     * percent and downloadSpeed are not forwarded. Message 53 carries the size argument, the
     * current track's file size and its id, and nothing is sent when there is no current track.
     */
    @Override
    public void updateDownloadPercent(long id, String percent, int downloadSpeed, long size) {
        MusicInfo musicInfo = getCurrentMusic();
        if (musicInfo == null) {
            return;
        }
        sendMessageToClient(53, 0, 0, new Object[]{size, musicInfo.getCurrentfilesize(), musicInfo.getId()});
    }


    /**
     * Throws when createPlayerManager yields null, which happens, for example, for a play type
     * other than 2 or 6 when no manager can be reused. On success the static manager is replaced.
     */
    public final void initPlayerManager(PlayerListManagerParamsBundle bundle) {
        IPlayerManager playerManager = createPlayerManager(bundle, PlayService.playerManager);
        if (playerManager == null) {
            throw new RuntimeException("init PlayerManager failed:" + playType);
        } else {
            PlayService.playerManager = playerManager;
        }
    }


    /**
     * Reuses the previous manager when its type, bundle.getLastPlayType(), equals the type now
     * requested. For a new play source the current track is ended first, then the manager updates
     * itself from the bundle. Otherwise a new manager is built for playType. Example: lastPlayType
     * 2 and playType 6 with a new source calls onSwitchPlayerManager on the old manager and
     * returns a fresh FMPlayerManager.
     */
    public final IPlayerManager createPlayerManager(PlayerListManagerParamsBundle bundle, IPlayerManager lastPlayerManager) {
        if (lastPlayerManager != null && bundle.getLastPlayType() == this.playType) {
            if (bundle.isFromNewPlaySource()) {
                lastPlayerManager.onMusicEnd(false, -1, null);
            }
            return lastPlayerManager.updatePlayerManager(bundle, null);
        }
        // Only a request for a new play source tells the old manager about the switch. A non-new
        // request of another type builds the new manager without notifying the old one.
        boolean switchFromLastPlayerManager = lastPlayerManager != null && bundle.isFromNewPlaySource();
        if (switchFromLastPlayerManager) {
            lastPlayerManager.onSwitchPlayerManager(bundle, null);
        }
        IPlayerManager managerNew = null;
        switch (playType) {
            case 2:
                managerNew = new MusicPlayerManager(bundle);
                break;
            case 6:
                managerNew = new FMPlayerManager(bundle);
                break;

            default:
                // shouldShowErrorToast always returns false, so an unknown type falls through and
                // null is returned, which initPlayerManager turns into an exception.
                if (shouldShowErrorToast()) {
                    throw new RuntimeException("createOrUpdatePlayerManager error");
                }
        }
        if (managerNew != null) {
            // Receivers are registered only for a freshly built manager. The reuse branch above
            // returns before reaching this line.
            managerNew.registerReceiver();
        }
        return managerNew;
    }

    public final boolean shouldShowErrorToast(){
        return false;
    }

    /**
     * Automatic advance: the notification flag is on, the request is not manual and no end config
     * is passed. onCompletion uses this.
     */
    public final void playNext() {
        goNext(true, false, null);
    }

    /**
     * Automatic step back with the same flags as playNext.
     */
    public final void playPrevious() {
        goPrevious(true, false, null);
    }

    /**
     * Also true before onCreate, when no playback exists yet.
     */
    public static boolean isNotPlaying() {
        Playback<MusicInfo> playback = PlayService.playback;
        return playback == null || !playback.isPlaying();
    }

    /**
     * Asks the manager for the next data source and plays it. A manual request is ignored when the
     * manager disallows user switching.
     */
    public final void goNext(boolean toastCode, boolean isManual, MusicEndConfig config) {
        PlayerLog.logProcedure("PlayService", ">>>next:" + toastCode + "," + isManual);

        IPlayerManager playerManager = PlayService.playerManager;
        if (playerManager == null) {
            return;
        }
        if (isManual && !playerManager.canSwitchByUser()) {
            return;
        }
        PlayerLog.logProcedure("PlayService", ">>>>next2");

        // Message 4 is sent when toastCode is set, except for an automatic advance in mode 3.
        // Example: a single-loop completion sends nothing, while a manual next in the same mode
        // still sends it.
        if (toastCode && (playMode != 3 || isManual)) {
            sendMessageToClient(4, 0, 0, null);
        }

        playSource(playerManager.goNextDataSource(isManual, config));
    }

    /**
     * Mirrors goNext with message 5. There is no canSwitchByUser check in this method.
     */
    public final void goPrevious(boolean toastCode, boolean isManual, MusicEndConfig config) {
        PlayerLog.logProcedure("PlayService", ">>>prev:" + toastCode + "," + isManual);

        IPlayerManager playerManager = PlayService.playerManager;
        if (playerManager == null) {
            return;
        }
        if (toastCode && (playMode != 3 || isManual)) {
            sendMessageToClient(5, 0, 0, null);
        }
        playSource(playerManager.goPrevDataSource(isManual, config));
    }


    /**
     * 播放数据源
     */
    public final void playSource(final IDataSource<MusicInfo> dataSource) {
        // Always starts at position 0. playDataSource ignores a null source or one without
        // metadata.
        playDataSource(dataSource, 0);
    }

    /**
     * A request for type 6 skips track lookup and goes straight to setPlayResource on the player
     * thread, or is dropped when type 6 is already active. Any other request resolves music_ids
     * into MusicInfo objects on a pool thread, stores them as content together with the current
     * play mode and the index of play_song_id, and then hands the enriched intent to
     * setPlayResource.
     */
    public final void playFromIntent(final int what, final Intent intent) {
        // A missing playType extra counts as 2.
        if (resolvePlayType() == 6 && intent.getIntExtra("playType", 2) == 6) {
            return;
        }

        if (intent.getIntExtra("playType", 2) == 6) {
            runOnPlayerHandler(() -> setPlayResource(what, intent));
            return;
        }
        // 为获得歌曲有效信息，需要将歌曲转为MusicInfo
        MiniMusicThreadPool.submitTask(() -> {
            // A failure during lookup is printed, and the intent still goes on with whatever
            // extras were set before the exception. setPlayResource then returns early if its type
            // needs content and none is present.
            try {
                ArrayList<String> ids = intent.getStringArrayListExtra("music_ids");
                String ref = intent.getStringExtra(("song_refer"));
                String extraInfo = intent.getStringExtra("song_extra_info");
                ArrayList<MusicInfo> musicInfoList = new ArrayList<>();
                // With no ids the list stays empty, and an empty content list is still stored.
                if (ids != null) {
                    musicInfoList = SongDataSource.batchMusicInfosWithIds(ids, ref,extraInfo);
                }
                intent.putExtra("content", musicInfoList);
                intent.putExtra("playMode", getPlayMode());
                String song = intent.getStringExtra("play_song_id");
                // The loop stops at the first id that matches. If none matches, position keeps any
                // value the intent already carried; setPlayResource defaults a missing one to 0.
                if (!TextUtils.isEmpty(song)) {
                    for (int i = 0; i < musicInfoList.size(); i++) {
                        if (musicInfoList.get(i).getId().equals(song)) {
                            intent.putExtra("position", i);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Runs even after a failure above, so every request reaches the player thread.
            runOnPlayerHandler(() -> setPlayResource(what, intent));
        });
    }

    /**
     * Does nothing while type 6 is active. Otherwise it resolves music_ids on a pool thread and
     * continues on the player thread only when at least one track was found.
     */
    public final void loadAndPlay(final Intent intent) {
        if (resolvePlayType() == 6) {
            return;
        }
        MiniMusicThreadPool.submitTask(() -> {

            ArrayList<MusicInfo> musicInfoList = new ArrayList<>();
            try {
                ArrayList<String> ids = intent.getStringArrayListExtra("music_ids");
                String ref = intent.getStringExtra("song_refer");
                String extraInfo = intent.getStringExtra("song_extra_info");
                // Any exception leaves the list empty, and the isEmpty check below then ends the
                // task without playing.
                musicInfoList = SongDataSource.batchMusicInfosWithIds(ids, ref,extraInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!musicInfoList.isEmpty()) {
                // Copied into an effectively final local so the lambda can capture it.
                ArrayList<MusicInfo> finalMusicInfoList = musicInfoList;
                runOnPlayerHandler(() -> {
                    IPlayerManager playerManager = PlayService.playerManager;
                    // With no manager, or with an FM manager, a new-source request (57) is built
                    // whose missing playType extra makes setPlayResource default to type 2.
                    // Otherwise the list goes to the existing manager as message 280 when
                    // need_play is set and 270 when it is not; PlayerHandler forwards both codes
                    // to the manager.
                    if (playerManager == null || playerManager instanceof FMPlayerManager) {
                        Intent intentPlay = new Intent();
                        intentPlay.putExtra("content", finalMusicInfoList);
                        setPlayResource(57, intentPlay);
                    } else {
                        boolean needPlay = intent.getBooleanExtra("need_play", false);
                        Message msg = playerHandler.obtainMessage(needPlay ? 280 : 270, 0, 0, finalMusicInfoList);
                        playerHandler.sendMessage(msg);
                    }
                });
            }
        });
    }


    @Override
    public IPlayerManager getCurrentPlayerManager() {
        return null;
    }

    /**
     * Falls back to 3 and logs when no manager exists.
     */
    public static int getPlayTypeInner() {
        IPlayerManager playerManager = PlayService.playerManager;
        if (playerManager == null) {
            PlayerLog.logAbnormal("PlayService", "getPlayTypeInner sPlayerManager == null");
            return 3;
        } else {
            return playerManager.getPlayType();
        }
    }

    /**
     * In the play-service process these resolve* helpers read the local static state. In any other
     * process those statics are never filled by this service, so the values come from PlayHelper's
     * bound controller instead.
     */
    public static int resolvePosition() {
        if (AudioCommonUtils.isPlayServiceProcess()) {
            return playback.getCurrentStreamPosition();
        } else {
            return PlayHelper.bindController(null).getDefaultIndex();
        }
    }

    public static int resolvePlayState() {
        if (AudioCommonUtils.isPlayServiceProcess()) {
            return getPlayState();
        } else {
            return PlayHelper.bindController(null).getPlayingState();
        }
    }

    public static int getCurrentIndexForProcess() {
        if (AudioCommonUtils.isPlayServiceProcess()) {
            return resolveCurrentIndex();
        } else {
            return PlayHelper.bindController(null).getPlayIndex();
        }
    }

    public static int resolvePlayType() {
        if (AudioCommonUtils.isPlayServiceProcess()) {
            return getPlayTypeInner();
        } else {
            return PlayHelper.bindController(null).getPlayType();
        }
    }

    /**
     * The manager is read before the process check. Inside the service process the method returns
     * null when no manager exists.
     */
    public static MusicInfo getCurrentMusicForProcess() {
        IPlayerManager playerManager = PlayService.playerManager;
        if (AudioCommonUtils.isPlayServiceProcess()) {
            return playerManager == null ? null : playerManager.getCurrentMusic();
        } else {
            return PlayHelper.bindController(null).getMusicInfo();
        }
    }

    /**
     * Returns 3 when playback is really playing, 6 when a current track exists and isPlaying is
     * true while isRealPlaying is false, and 1 otherwise. Example: isPlaying true, isRealPlaying
     * false and a current track gives 6; the same flags with no current track give 1.
     */
    public static int getPlayState() {
        if (playback.isRealPlaying()) {
            return 3;
        }
        if (getCurrentMusicForProcess() != null && !isNotPlaying()) {
            return 6;
        }
        return 1;
    }

    public static boolean isRealPlaying() {
        return playback.isRealPlaying();
    }

    public static boolean resolveRealPlaying() {
        if (AudioCommonUtils.isPlayServiceProcess()) {
            return playback.isRealPlaying();
        } else {
            return PlayHelper.bindController(null).isRealPlayingNow();
        }
    }

    /**
     * Whether this service is running in the app's ":play" process.
     */
    public static boolean isPlayServiceRunning() {
        // Looks for a running process named after the package plus ":play", then checks whether a
        // running service with this class name has that process's pid. Returns false when the
        // process list is unavailable.
        Context appContext = MiniSDKContext.INSTANCE.getAppContext();
        ActivityManager activityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        String playProcessName = appContext.getPackageName() + ":play";
        // Walks the process list from its end. The first matching pid that hosts this service
        // class returns true.
        for (int i = processes.size() - 1; i >= 0; i--) {
            ActivityManager.RunningAppProcessInfo processInfo = processes.get(i);
            if (processInfo.processName.equals(playProcessName)) {
                List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
                if (services != null) {
                    for (ActivityManager.RunningServiceInfo serviceInfo : services) {
                        if (processInfo.pid == serviceInfo.pid
                                && PlayService.class.getName().equals(serviceInfo.service.getClassName())) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override
    public int getAudioFocus() {
        return 0;
    }

    public final void pausePlayback() {
        playback.pause();
    }

    /**
     * Stops with selfDestroy TRUE and reason -1, and notifies the manager.
     */
    public final void stopPlayback() {
        stop(Boolean.TRUE, -1);
    }


    @Override
    public void stopForegroundWrapper(boolean removeNotification) {
    }

    @Override
    public void togglePlayerTimer(boolean enable) {
    }

    /**
     * Both overloads end in stopPlayer with isRelease false. This one also notifies the manager.
     */
    @Override
    public void stop(Boolean selfDestroy, int reason) {
        stop(selfDestroy, reason, true);
    }

    @Override
    public void stop(Boolean selfDestroy, int reason, boolean notifyPlayerManager) {
        stopPlayer(selfDestroy, reason, notifyPlayerManager, false);
    }

    /**
     * When asked to notify, the manager gets onMusicEnd before the player stops. selfDestroy is a
     * boxed Boolean and may be null; message 100 passes null.
     */
    public void stopPlayer(Boolean selfDestroy, int reason, boolean notifyPlayerManager, boolean isRelease) {
        if (notifyPlayerManager) {
            IPlayerManager playerManager = PlayService.playerManager;
            if (playerManager != null) {
                playerManager.onMusicEnd(selfDestroy, reason, null);
            }
        }
        playback.stop(true, isRelease);
    }

    /**
     * Resumes only from the paused state. Otherwise it starts the manager's data source at
     * resolvePosition, which in the play-service process is playback's stored stream position.
     */
    @Override
    public void playOrResume() {
        if (playback.isPausing()) {
            playback.resume();
            PlayerLog.logStage("PlayService", "resume");
        } else {
            PlayerLog.logStage("PlayService", "play");
            this.play(resolvePosition());
        }
    }

    @Override
    public Context context() {
        return MiniSDKContext.INSTANCE.getAppContext();
    }

    @Override
    public Service service() {
        return this;
    }

    @Override
    public void onTrackChanged(long id) {

    }

    @Override
    public void sendMessageDelayByPlayerHandler(int what, int delay) {

    }

    @Override
    public void sendEmptyMessageByPlayerHandler(int what) {

    }

    @Override
    public void registerBroadCastRecieverOnPlayerHandler(BroadcastReceiver receiver, IntentFilter filter) {

    }

    @Override
    public void unRegisterBroadCastRecieverOnPlayerHandler(BroadcastReceiver receiver) {

    }

    @Override
    public Handler getPlayerHandler() {
        return null;
    }

    @Override
    public void removePlayerHandlerRunnable(Runnable runnable) {

    }

    @Override
    public void removeMainHandlerRunnable(Runnable runnable) {

    }

    /**
     * Message 50 with a boolean payload.
     */
    public final void notifyClient(int arg1, int arg2, boolean arg) {
        sendBooleanToClient(50, arg1, arg2, arg);
    }

    public final void sendBooleanToClient(int what, int arg1, int arg2, boolean arg) {
        sendMessageToClient(what, arg1, arg2, arg);
    }

    @Override
    public void play() {
        play(0);
    }

    /**
     * Plays the data source the manager returns for getDataSource(true), starting at position. It
     * assumes a manager exists.
     */
    @Override
    public void play(int position) {
        playDataSource(playerManager.getDataSource(true), position);
    }

    /**
     * Errors are routed through message 100 on the player thread. arg1 carries what, arg2 the
     * code, and obj a string that case 100 treats as the music id.
     */
    public final void sendErrorMessage(int what, int code, String message) {
        Message msg = playerHandler.obtainMessage(100, what, code, message);
        handleMessageOnPlayerThread(msg);
    }

    /**
     * Sends the new track's info with the current stream position, from the player thread.
     */
    @Override
    public void onMetadataChanged(BizMusicMeta<MusicInfo> metadata) {
        runOnPlayerHandler(new Runnable() {
            @Override
            public void run() {
                MusicInfo outerData = metadata.getOuterData();
                int streamPosition = playback.getCurrentStreamPosition();
                sendMusicInfoToClient(outerData, streamPosition);
            }
        });
    }

    /**
     * Every state change is first forwarded to the client as message 5226. States 2, 3 and 1 also
     * send 6, 8 (with the stream position) and 3 respectively and are passed to the manager; other
     * states reach only the raw message. The block holds the service's monitor, the same one the
     * synchronized sendMusicInfoToClient uses.
     */
    @Override
    public void onPlaybackStatusChanged(int state) {
        PlayerLog.logStage("PlayService", "onPlaybackStatusChanged,", PlayerLog.keyVals("state", state));
        runOnPlayerHandler(new Runnable() {
            @Override
            public void run() {
                synchronized (PlayService.this) {
                    IPlayerManager currPlayerManager = PlayService.playerManager;
                    if (currPlayerManager == null) {
                        return;

                    }
                    sendMessageToClient(5226, state, 0, null);
                    if (state == 2) {
                        sendMessageToClient(6, 0, 0, null);
                        currPlayerManager.onPlaybackStatusChanged(state);
                    } else if (state == 3) {
                        sendMessageToClient(8, playback.getCurrentStreamPosition(), 0, null);
                        currPlayerManager.onPlaybackStatusChanged(state);
                    } else if (state == 1) {
                        sendMessageToClient(3, 0, 0, null);
                        currPlayerManager.onPlaybackStatusChanged(state);
                    }
                }
            }
        });
    }

    /**
     * 0 before onCreate.
     */
    @Override
    public int getCurrentStreamPosition() {
        return playback == null ? 0 : playback.getCurrentStreamPosition();
    }

    /**
     * The long position is narrowed to int. Message 164 carries the position, the track duration
     * and the id, and nothing is sent without a current track.
     */
    @Override
    public void onPositionChanged(long position) {
        int curPosition = (int) position;
        MusicInfo musicInfo = getCurrentMusic();
        if (musicInfo == null) {
            return;
        }
        sendMessageToClient(164, curPosition, musicInfo.getDuration(), musicInfo.getId());
    }

    @Override
    public IDataSource getPlayBackDataSource() {
        return playback == null ? null : playback.getCurrentDataSource();
    }

    @Override
    public float getPlaySpeed() {
        return 1.0f;
    }

    @Override
    public int getCurrentIndex() {
        return 0;
    }

    @Override
    public long getCurrentId() {
        return 0;
    }

    @Override
    public long getCurrentMusicId() {
        return 0;
    }

    /**
     * 0 when no manager exists.
     */
    public static int resolveCurrentIndex() {
        IPlayerManager playerManager = PlayService.playerManager;
        return playerManager == null ? 0 : playerManager.getCurrentIndex();
    }

    public static int getStreamPosition() {
        return  playback.getCurrentStreamPosition();
    }

    /**
     * Only a playback that implements IMusicPlayback records the sub code. For any other playback
     * the call does nothing.
     */
    @Override
    public void onErrorWithSubCode(long sourceId, int reason, int subCode) {
        Playback<MusicInfo> playback = PlayService.playback;
        if (playback instanceof IMusicPlayback) {
            ((IMusicPlayback) playback).performSetSubErrorCode(sourceId, reason, subCode);
        }
    }

    @Override
    public void onHint(int code) {

    }

    @Override
    public void onSongUrlInfoError(long musicId, int errorCode) {

    }

    @Override
    public void onHint(int hint, long arg) {

    }

    @Override
    public void onBlock(int type, int reason, int arg) {

    }

    @Override
    public long getMusicStartLogTime() {
        return 0;
    }

    @Override
    public void playTargetBitrate(int startTime, int islocal, boolean isClick) {

    }

    @Override
    public void networkExceptionHappened(long id, long byteInCount, int byteInCountCacheSpeed) {

    }

    @Override
    public void runOnMainHandler(Runnable runnable) {

    }

    /**
     * Runs inline when already on the player thread, so the work happens before anything already
     * queued. From any other thread it is posted to the end of the player queue.
     */
    @Override
    public void runOnPlayerHandler(Runnable runnable) {
        if (Thread.currentThread().getId() == handlerThread.getId()) {
            runnable.run();
        } else {
            playerHandler.post(runnable);
        }
    }

    @Override
    public void runOnMainHandlerDelay(Runnable runnable, int delay) {

    }

    @Override
    public void runOnPlayerHandlerDelay(Runnable runnable, int delay) {

    }

    @Override
    public void sendCoverToClient() {

    }

    /**
     * Forwarded as message 100 with code 0, so handleErrorSubCode takes its default branch unless
     * one of its early returns applies.
     */
    @Override
    public void onError(int what, String message) {
        sendErrorMessage(what, 0, message);
    }

    @Override
    public boolean isBackground() {
        return false;
    }

    @Override
    public void onHint(int hint, Object arg) {

    }

    @Override
    public boolean isActivityVisible() {
        return false;
    }

    /**
     * Plays the manager's getDataSource(true) source from startTime. setPlayResource calls this
     * for a new type-2 source that should play.
     */
    @Override
    public void playTarget(int startTime, int position) {
        playDataSource(playerManager.getDataSource(true), startTime);
    }

    @Override
    public IPlayerManager getMusicPlayerMananger() {
        return null;
    }

    @Override
    public List getRefs() {
        return null;
    }

    /**
     * Supplies the ref slot in sendMusicInfoToClient. Null when no manager exists.
     */
    public Object getCurrentRef() {
        IPlayerManager playerManager = PlayService.playerManager;
        return playerManager == null ? null : playerManager.getCurrentRef();
    }

    @Override
    public MusicInfo getCurrentMusic(){
        IPlayerManager playerManager = PlayService.playerManager;
        return playerManager == null ? null : playerManager.getCurrentMusic();
    }

    @Override
    public boolean isPlayModeOneLoop() {
        return playMode == 3;
    }

    /**
     * Plays the source goToDataSource picks, from position 0. Does nothing without a manager.
     */
    @Override
    public void gotoPlay() {
        IPlayerManager playerManager = PlayService.playerManager;
        if (playerManager == null) {
            return;
        }
        playSource(playerManager.goToDataSource());

    }



    /**
     * Sets up the audio cache file manager from the SDK config's cache directory name and size
     * limit. onCreate calls this after the player is ready.
     */
    public final void initCache(){
        String cacheDirName = MiniSDKContext.sdkConfig.getCacheDirName();
        long cacheMaxSize = MiniSDKContext.sdkConfig.getCacheMaxSize();
        Log.e("PlayService", cacheDirName + "  " + cacheMaxSize);
        NMCacheFileManagerHelper.INSTANCE.getAudioFileManager(cacheDirName, cacheMaxSize);

    }

    /**
     * The thread must be started before its looper is handed to LocalPlayback and PlayerHandler.
     * The callback is set before any source plays so that playback events reach this service. Two
     * seconds after creation a message 57 is queued on the player handler.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        Log.i("player_dev","xxxx onCreate");

        instance = this;

        AudioCommonUtils.myPid = android.os.Process.myPid();
        handlerThread = new HandlerThread("PlayerHandlerThread");
        handlerThread.start();
        playback = new LocalPlayback<>(this, handlerThread.getLooper());
        playback.setState(0);
        playback.setCallback(this);
        playerHandler = new PlayerHandler(handlerThread.getLooper());
        playerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendMessageByPlayerHandler(57,0,0,null);
            }
        }, 2000);
        initCache();

    }


    @Override
    public boolean onUnbind(Intent intent) {

        Log.i("player_dev","onUnbind");

        return super.onUnbind(intent);

    }

    /**
     * Every client receives the same binder, so all clients share one controller and the single
     * callback slot.
     */
    @Override
    public IBinder onBind(Intent intent) {

        Log.i("player_dev","onBind");
        return playController.asBinder();
    }

    @Override
    public void onDestroy() {
        // The manager and the player are released on the player thread, which then ends.
        runOnPlayerHandler(() -> {
            if (playerManager != null) {
                playerManager.onDestroy();
                playerManager = null;
            }
            playback.stop(false, true);
            // quitSafely still runs messages that are already due and discards delayed ones. After
            // that, handleMessageOnPlayerThread drops messages because the thread is no longer
            // alive.
            handlerThread.quitSafely();
        });
        super.onDestroy();
    }

    /**
     * Chooses what to play after an error whose reason is subCode. It returns early in single-loop
     * mode, when offline, or when the manager has fewer than two refs. For -2001 the current track
     * is marked as limited and the list is searched circularly from the failed track for a
     * MusicInfo not so marked. For -2000 the same walk looks for a track without the VIP flag. Any
     * other code advances to the next source and plays it.
     */
    public final void handleErrorSubCode(int subCode, String musicId) {
        if (isPlayModeOneLoop()) {
            return;
        }

        if (!NetworkUtils.isNetworkConnected()) {
            return;
        }

        IPlayerManager playerManager = PlayService.playerManager;
        if (playerManager == null || playerManager.getRefs() == null || playerManager.getRefs().isEmpty()) {
            return;
        }

        List refs = playerManager.getRefs();

        if (refs.size() <= 1) {
            return;
        }


        if (subCode == -2001) {
            playerManager.getCurrentMusic().setErrorSingleMusicLimit(true);

            int start = 0;
            int j = 0;
            // Records the last index whose id equals musicId. start stays 0 when nothing matches.
            while (j < refs.size()) {
                Object o = refs.get(j);
                if (o instanceof MusicInfo) {
                    MusicInfo info = (MusicInfo) o;
                    if (musicId.equals(info.getId())) {
                        start = j;
                    }
                }
                j++;
            }
            // i runs from start to start+size-1 and wraps with modulo, so each ref is visited
            // once, beginning at the failed track. Example: size 4 and start 2 visit 2, 3, 0, 1.
            // The current track was just marked, so it is passed over when it sits at start.
            for (int i = start; i < refs.size() + start; i++) {
                Object o = refs.get(i % refs.size());
                if (o instanceof MusicInfo) {
                    MusicInfo target = (MusicInfo) o;
                    if (!target.isErrorSingleMusicLimit()) {
                        playerManager.goToPlayRef(target, 0, null);
                        return;
                    }
                }
            }
        } else if (subCode == -2000) {
            int start = 0;
            int j = 0;
            while (j < refs.size()) {
                Object o = refs.get(j);
                if (o instanceof MusicInfo) {
                    MusicInfo info = (MusicInfo) o;
                    if (musicId.equals(info.getId())) {
                        start = j;
                    }
                }
                j++;
            }

            for (int i = start; i < refs.size() + start; i++) {
                Object o = refs.get(i % refs.size());
                if (o instanceof MusicInfo) {
                    MusicInfo target = (MusicInfo) o;
                    if (!target.isVipPlayFlag()) {
                        playerManager.goToPlayRef(target, 0, null);
                        return;
                    }
                }
            }
        } else {
            // Moves the manager to its next source first, then gotoPlay plays whatever
            // goToDataSource returns.
            playerManager.goNextDataSource(false, null);
            gotoPlay();
        }

        if (shouldShowErrorToast()) {
            Toast.makeText(this, "processErrorSubCode notFind", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public int getDownloadSpeed() {
        return 0;
    }

    @Override
    public void onPrepareDataSourceHintOrError() {

    }

    /**
     * On the player thread, the manager hears about preparation first. The current track's
     * single-track limit flag is then cleared because it prepared successfully, so a later -2001
     * search no longer skips it, and message 165 sends the track to the client.
     */
    @Override
    public void onPrepared() {
        PlayerLog.logProcedure("PlayService", "onPrepared");
        runOnPlayerHandler(new Runnable() {
            @Override
            public void run() {
                IPlayerManager playerManager = PlayService.playerManager;
                if (playerManager != null) {
                    playerManager.onPrepared();
                }

                MusicInfo currentMusic = getCurrentMusic();
                if (currentMusic != null) {
                    currentMusic.setErrorSingleMusicLimit(false);
                    sendMessageToClient(165, 0, 0, currentMusic);
                }
            }
        });
    }

    /**
     * Message 166 with the current track, sent from the player thread. Nothing is sent without a
     * current track.
     */
    @Override
    public void onSeekComplete() {
        PlayerLog.logProcedure("PlayService", "onSeekComplete");

        runOnPlayerHandler(new Runnable() {
            @Override
            public void run() {
                MusicInfo musicInfo = getCurrentMusic();
                if (musicInfo != null) {
                    sendMessageToClient(166, 0, 0, musicInfo);
                }
            }
        });
    }

    /**
     * On the player thread, message 1000 is sent. The player then stops without self-destroy
     * (reason -1) if the manager asks to stop after this track, or else advances automatically
     * through playNext.
     */
    @Override
    public void onCompletion() {
        PlayerLog.logProcedure("PlayService", "onCompletion1");
        runOnPlayerHandler(new Runnable() {
            @Override
            public void run() {

                if (playerManager == null) {
                    PlayerLog.logBreak("PlayService", "sPlayerManager == null");

                    return;
                }
                PlayerLog.logProcedure("PlayService", "onCompletion2");

                sendMessageToClient(1000, 0, 0, null);
                if (playerManager.checkIfStopWhenPlayComplete()) {
                    PlayerLog.logBreak("PlayService", "sPlayerManager.checkIfStopWhenPlayComplete()");

                    stop(false, -1);
                } else {
                    PlayerLog.logProcedure("PlayService", "onCompletion3");
                    playNext();
                }
            }
        });
    }

    @Override
    public void onAudioPause(){

    }

    /**
     * Puts the bundle under service_start_info; onStartCommand reads player_volume from it.
     */
    public static void start(Context context, Bundle bundle){
        Intent intent = new Intent(context, PlayService.class);
        intent.putExtra("service_start_info",bundle);
        context.startService(intent);
    }


    /**
     * The volume defaults to 1 when absent. playback already exists because the framework runs
     * onCreate before the first onStartCommand.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if(intent != null) {
            Bundle bundle = intent.getBundleExtra("service_start_info");
            if (bundle != null) {
                float playerVolume = bundle.getFloat("player_volume",1f);
                playback.setVolume(playerVolume);
            }
        }
        int result = super.onStartCommand(intent, flags, startId);
        // START_NOT_STICKY stops the system from recreating the service after it is killed. When
        // rebinding is enabled, the framework's default result from super is kept.
        if (!MiniSDKContext.sdkConfig.getReBindPlayer()) {//SDK配置为不支持回收状态后自动重启服务
            result = START_NOT_STICKY;
        }
        Log.i("player_dev","onStartCommand："+result);
        return result;
    }

    /**
     * Ignores a source without metadata or outer MusicInfo, and stops after storing the dataSource
     * field when no manager exists. Otherwise it sets the start position, gives a
     * ComplexDataSource the next track and this service as its URL callback, clears pending error
     * messages, starts playback, tells the client (message 68) and then calls the manager's
     * onMusicStart.
     */
    @Override
    public void playDataSource(IDataSource<MusicInfo> dataSource, int startTime) {

        if (dataSource != null
                && dataSource.getBizMusicMeta() != null
                && dataSource.getBizMusicMeta().getOuterData() != null) {
            this.dataSource = dataSource;
            final MusicInfo musicInfo = dataSource.getBizMusicMeta().getOuterData();
            IPlayerManager playerManager = PlayService.playerManager;
            if (playerManager == null) {
                return;
            }
            PlayerLog.logProcedure("PlayService", ">>>>playDataSource:" + dataSource.getBizMusicMeta().getMusicName() + ";hash: " + dataSource.hashCode());
           // The start position is stored before play so playback can begin from startTime.
           playback.setCurrentStreamPosition(startTime);

            // Only a ComplexDataSource is told about the following track; a null next track is
            // passed through as null.
            if (dataSource instanceof ComplexDataSource) {
                MusicInfo nextMusicInfo = playerManager.getNextMusic() != null ? playerManager.getNextMusic() : null;
                ComplexDataSource src = (ComplexDataSource) dataSource;
                src.setNextMusicMeta(nextMusicInfo);
                src.setCallBack(this);
            }
            // Drops any queued message 100 left over from an earlier source, so it cannot stop or
            // skip the source starting now.
            playerHandler.removeMessages(100);

            // The provider answers its album, singer and audition queries with empty strings and
            // false.
            playback.play(dataSource,new Playback.BizProvider<MusicInfo>() {
                @Override
                public void sendXiaoIceMusicInfoToClient(MusicInfo musicInfo, int streamPosition, String ref, String refType, int index) {

                }

                @Override
                public boolean isCurrentMusicPlayingAudition() {
                    return false;
                }

                @Override
                public String getAlbumImage() {
                    return "";
                }

                @Override
                public String getAlbumName() {
                    return "";
                }

                @Override
                public String getSingerName() {
                    return "";
                }
            });


            // Sent after play has been requested, so the client learns the track before the
            // manager's onMusicStart runs.
            sendMessageToClient(68, 0, 0, musicInfo);

            playerManager.onMusicStart();
        }
    }


    /**
     * Always queues, even when already on the player thread, unlike handleMessageOnPlayerThread.
     */
    @Override
    public void sendMessageByPlayerHandler(int what, int arg1, int arg2, Object obj) {
        playerHandler.sendMessage(playerHandler.obtainMessage(what, arg1, arg2, obj));
    }

    /**
     * On the player thread the message is handled synchronously without going through the queue.
     * From other threads it is queued only while the thread is alive, so calls made after
     * onDestroy has quit the thread are dropped.
     */
    public void handleMessageOnPlayerThread(Message msg) {
        if (Thread.currentThread().getId() == handlerThread.getId()) {
            playerHandler.handleMessage(msg);
        } else if (handlerThread.isAlive()) {
            playerHandler.sendMessage(msg);
        }
    }

    public final void logMessage(String msg) {
        Log.i("PlayService", msg);
    }


    /**
     * Dispatches commands on the player thread. Transport codes act on playback here, a listed set
     * of codes goes to the current manager, codes 14, 51, 100, 163, 167, 169, 2001 and 2002 have
     * dedicated handling, and any other code is ignored.
     */
    public class PlayerHandler extends Handler {
        public PlayerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Cases 1 and 6 are the two codes the controller's call deduplicates.
                case 1: {
                    PlayService.this.playOrResume();
                }
                break;
                case 2: {
                    PlayService.this.seek(msg.arg1);
                }
                break;
                case 3: {
                    PlayService.this.stopPlayback();
                }
                break;
                case 4: {
                    MusicEndConfig config = new MusicEndConfig();
                    config.setByUserSelf(true);
                    // arg1 0 asks goNext to notify the client. The request counts as manual, so
                    // the manager's canSwitchByUser check applies.
                    PlayService.this.goNext(msg.arg1 == 0, true, config);
                }
                break;
                case 5: {
                    MusicEndConfig config = new MusicEndConfig();
                    config.setByUserSelf(true);
                    PlayService.this.goPrevious(msg.arg1 == 0, true, config);
                }
                break;
                case 6: {
                    PlayService.this.pausePlayback();
                }
                break;

                case 167:
                    // msg.obj must be an Intent, as call2 supplies.
                    if (msg.obj != null) loadAndPlay((Intent) msg.obj);
                    break;

                // commands handled by the current player manager
                case 9:
                case 17:
                case 35:
                case 36:
                case 65:
                case 66:
                case 168:
                case 260:
                case 270:
                case 271:
                case 272:
                case 280:
                case 290:
                case 300:
                case 310:
                case 311:
                case 312:
                case 315:
                case 350:
                case 390:
                case 901:
                case 902:{
                    IPlayerManager playerManager = PlayService.playerManager;
                    if(playerManager != null) {
                        playerManager.handleMessage(msg);
                    }
                }
                break;
                // Lets the manager handle the message before destroying it. It then clears the
                // static manager, removes every pending message and callback on this handler, and
                // resets mode to 0 and type to 3, returning the service to its no-manager state.
                case 169:{
                    IPlayerManager playerManager = PlayService.playerManager;
                    if(playerManager != null) {
                        playerManager.handleMessage(msg);
                    }
                    if(playerManager != null) {
                        playerManager.onDestroy();
                    }
                    PlayService.playerManager = null;
                    playerHandler.removeCallbacksAndMessages(null);
                    playMode = 0;
                    playType = 3;
                }
                break;

                case 14:{
                    // Anything other than a Float sets the volume to 1.0.
                    float volume = 1.0f;
                    if(msg.obj instanceof Float){
                        volume = ((Float) msg.obj).floatValue();
                    }
                    playback.setVolume(volume);
                    break;
                }

                // Error path: arg1 is the request type, arg2 the reason passed on as the sub code,
                // and obj the music id, which is empty when obj is not a String. Playback stops
                // with a null selfDestroy, the client gets message 100, and handleErrorSubCode
                // then picks what plays next.
                case 100: {
                    int requestType = msg.arg1;
                    int reason = msg.arg2;
                    Object obj = msg.obj;
                    String musicId;

                    if (obj instanceof String) {
                        musicId = (String) obj;
                    } else {
                        musicId = "";
                    }
                    stop(null, requestType);
                    // Reads the switch_source extra from playback's current data source, so one
                    // must exist when an error is handled.
                    Object[] message = {musicId, playback.getCurrentDataSource().getExtraInfo("switch_source")};
                    sendMessageToClient(100, requestType, reason, message);
                    handleErrorSubCode(reason, musicId);
                }
                break;

                case 163: {
                    // Resolves the intent's tracks and then applies them as a new source (57).
                    if (msg.obj != null) playFromIntent(57, (Intent) msg.obj);
                }
                break;
                // Sends the current track's info with the stream position, or only logs when no
                // manager exists.
                case 51: {
                    IPlayerManager playerManager = PlayService.playerManager;
                    if(playerManager == null){
                        PlayerLog.logAbnormal("PlayService","PLAY_COMMAND.MUSIC_INFO sPlayerManager == null");
                    }else{
                        sendMusicInfoToClient(getCurrentMusic(),playback.getCurrentStreamPosition());
                    }
                    }
                break;
                // Codes 2001 and 2002 mute and unmute, and act only when playback implements
                // IMusicPlayback.
                case 2001: {
                    if (playback instanceof IMusicPlayback) {
                        ((IMusicPlayback) playback).muteTrigger(true);
                    }
                }
                break;
                case 2002: {
                    if (playback instanceof IMusicPlayback) {
                        ((IMusicPlayback) playback).muteTrigger(false);
                    }
                }
                break;

                default:
                    break;
            }
        }
    }

    /**
     * Turns a request into a manager bundle and then decides whether to play. what 58 proceeds
     * only when no manager exists yet. what 57 reads the intent extras and returns early when the
     * intent is missing or when a type that needs content has none. Any other what keeps the
     * defaults: type 0, mode 0, position 0 and no content.
     */
    @Override
    public void setPlayResource(int what, Intent intent) {
        int playType = 0;
        int position = 0;
        Serializable content = null;
        PlayExtraInfo extraInfo = null;
        boolean fromNewPlaySource = what == 57;//是否是新列表
        boolean isFromPlayAll = false;
        int playMode = 0;
        int targetSeek = 0;
        boolean needPlay = true;
        boolean forceRefreshSP = false;
        // With a manager already present, 58 returns before touching any state.
        if (what == 58) {
            if (playerManager != null) {
                return;
            }
        } else if (what == 57) {
            logMessage(">>>>>>>setPlayResource from new resource");
            if (intent == null) {
                logMessage(">>>>>>>setPlayResource from new resource but NO INTENT");

                return;
            }
            position = intent.getIntExtra("position", 0);
            content = intent.getSerializableExtra("content");
            playType = intent.getIntExtra("playType", 2);
            isFromPlayAll = intent.getBooleanExtra("fromAll", false);
            needPlay = intent.getBooleanExtra("need_play", true);
            forceRefreshSP = intent.getBooleanExtra("force_refresh_sp", false);
            // For types that need content, the extra info is read only after content has been
            // confirmed present.
            if (!PlayServiceUtils.isPlayTypeWithoutContent(playType)) {
                if (content == null) {
                    logMessage(">>>>>>>setPlayResource from new resource but NO CONTENT");

                    return;
                }
                extraInfo = (PlayExtraInfo) intent.getSerializableExtra("extra");
            }
            // Only type 2 takes playMode from the intent, defaulting to 1; every other type uses
            // 0.
            if (playType == 2) {
                playMode = intent.getIntExtra("playMode", 1);
            } else {
                playMode = 0;
            }
            targetSeek = intent.getIntExtra("targetToSeek", 0);
            // Must run before the fields are overwritten below, because it compares against the
            // old mode and type. It sends message 9 for a change unless the new mode is 5.
            switchPlayModeWithCurPlayType(playMode, playType);
        }
        // The previous type goes into the bundle so createPlayerManager can decide whether to
        // reuse the current manager.
        int lastPlayType = this.playType;
        this.playType = playType;

        this.playMode = playMode;

        logMessage("setPlayResource: \n fromNewPlayResource: " + fromNewPlaySource + "\n lastPlayType: " + lastPlayType + "\n playType: " + playType + "\n playMode: " + this.playMode + "\n position: " + position + "\n targetToSeek" + ":" + targetSeek);

        PlayerListManagerParamsBundle bundle = new PlayerListManagerParamsBundle.Builder()
             .setService(this)
                .setContent(content)
                .setPlayExtraInfo(extraInfo)
                .setLastPlayType(lastPlayType)
                .setPlayType(playType)
                .setPosition(position)
                .setPlayMode(playMode)
                .setTargetSeek(targetSeek)
                .setFromNewPlaySource(fromNewPlaySource)
                .setFromPlayAll(isFromPlayAll)
                .build();

        initPlayerManager(bundle);
        // For a new type-2 source with need_play false, only the seek position is stored and the
        // target track's info is sent. With need_play true it plays from targetSeek unless
        // listen_together_mode_init is set. Other new types play the manager's source from
        // targetSeek, and requests that are not a new source only store the position.
        if (fromNewPlaySource) {
            if (playType == 2) {
                if(!needPlay){
                    playback.setCurrentStreamPosition(targetSeek);
                    IDataSource dataSource = playerManager.getTargetDataSource();
                    if(dataSource != null) {
                        sendMusicInfoToClient((MusicInfo) dataSource.getBizMusicMeta().getOuterData(), playback.getCurrentStreamPosition());
                    }
                }else {
                    boolean cloudMode = intent.getBooleanExtra("listen_together_mode_init", false);
                    if(!cloudMode) {
                        playTarget(targetSeek, position);
                    }
                }
            } else {
                play(targetSeek);
            }
        } else {
            playback.setCurrentStreamPosition(targetSeek);
        }
    }

    @Override
    public void setPlayMode(int playMode) {
        if (this.playMode != playMode) {
            this.playMode = playMode;
        }
    }

    @Override
    public int getPlayMode() {
        IPlayerManager playerManager = PlayService.playerManager;
        if (playerManager != null) {
            playerManager.getPlayMode();
        }

        return playMode;
    }

    /**
     * Returns false and sends nothing when both values already match. Otherwise it stores the
     * mode, not the type, and returns true.
     */
    @Override
    public boolean switchPlayModeWithCurPlayType(int playMode, int playType) {
        if (playMode == this.playMode && playType == this.playType) {
            return false;
        }
        this.playMode = playMode;
        if (playMode != 5) {
            sendMessageToClient(9, playMode, 0, null);
        }
        return true;
    }

    /**
     * Seeks first, then sends message 501 with the requested position, the track duration and
     * whether playback is playing. Nothing is sent without a current track.
     */
    @Override
    public void seek(int position) {
        playback.seekTo(position);
        MusicInfo musicInfo = getCurrentMusic();
        if (musicInfo != null) {
            sendBooleanToClient(501, position, musicInfo.getDuration(), !isNotPlaying());
        }
    }

    /**
     * Only what, extra and sourceId are forwarded. extra becomes the reason handleErrorSubCode
     * receives, so -2001 and -2000 start its skip searches.
     */
    @Override
    public void onError(int what, int extra, int subCode, String sourceId, Object... args) {
        sendErrorMessage(what, extra, sourceId);
    }

    @Override
    public void onAudioFocusPlay() {

    }

    @Override
    public void onAudioBecomingNosiy() {

    }

    @Override
    public void onBizCallback(String action, int code, Object... args) {

    }

    /**
     * Does nothing for a null track. It fills six slots at PlayerConfig's indices with the ref,
     * position, duration, a FALSE flag, the playing state and the real-playing state. Message 51
     * then carries the current index and play type, and the method holds the service's monitor
     * like the status handler.
     */
    @Override
    public synchronized void sendMusicInfoToClient(MusicInfo musicInfo, int position) {
        if (musicInfo == null) {
            return;
        }

        Object[] info = new Object[6];
        info[PlayerConfig.MUSIC_INFO_INDEX_REF] = getCurrentRef();
        info[PlayerConfig.MUSIC_INFO_INDEX_POSITION] = position;
        info[PlayerConfig.MUSIC_INFO_INDEX_DURATION] = musicInfo.getDuration();
        info[PlayerConfig.MUSIC_INFO_INDEX_FLAG] = Boolean.FALSE;
        info[PlayerConfig.MUSIC_INFO_INDEX_IS_PLAYING] = !isNotPlaying();
        info[PlayerConfig.MUSIC_INFO_INDEX_IS_REAL_PLAYING] = playback.isRealPlaying();
        sendMessageToClient(51, getCurrentIndexForProcess(), playType, info);

        sendCoverToClient();
    }

}
