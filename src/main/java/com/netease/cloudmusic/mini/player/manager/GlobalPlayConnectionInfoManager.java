/*
 * Keeps one app-wide binding to the player service, sends commands to it and mirrors the playback
 * state that it reports back. The service calls into the AIDL callback stub. That stub reposts
 * each call onto a main-thread handler. The handler updates the cached track, play type and index,
 * forwards player events to PlayHelper's controller, and then passes every message on to the
 * registered dispatchers. connectServices must run first, because bind, rebind, unbind and rebind
 * checks do nothing while the first-bind flag is still set. When the binder dies, the SDK config
 * decides whether to rebind or to force an unbind.
 */
package com.netease.cloudmusic.mini.player.manager;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.netease.cloudmusic.mini.player.aidl.PlayControllCallback;
import com.netease.cloudmusic.mini.player.aidl.PlayController;
import com.netease.cloudmusic.mini.player.config.PlayerConfig;
import com.netease.cloudmusic.mini.player.meta.MusicInfo;
import com.netease.cloudmusic.mini.player.playermanager.PlayExtraInfo;
import com.netease.cloudmusic.mini.player.rpc.IPlayCommandDispatcher;
import com.netease.cloudmusic.mini.player.service.PlayService;
import com.netease.cloudmusic.miniplayer.SerializableParcel;
import com.netease.cloudmusic.miniplayer.PlayHelper;
import com.netease.cloudmusic.miniplayer.ServiceConnector;
import com.netease.cloudmusic.minisdkbase.utils.MiniSDKContext;

import java.util.ArrayList;
import java.util.List;

/**
 * 管理player进程connection通信的全局管理类
 */
public class GlobalPlayConnectionInfoManager {
    private final static String TAG = "GlobalPlayManager";
    /**
     * The value 3 marks "no track": case 51 drops currentMusic when the type is 3, and
     * clearPlayState resets the type to 3.
     */
    private int playType = 3;
    private int playIndex = 0;
    private MusicInfo currentMusic;
    /**
     * When this is set, the next checkMusicInfo call sends command 51 to the service once and
     * clears the flag.
     */
    private boolean needSendMusicInfo = false;
    /**
     * This is set when the service reports its own destruction. The next sendMessageToService then
     * reconnects instead of sending, and clears the flag.
     */
    private boolean mNeedReStartPlayService;
    /**
     * This stays true until connectServices runs. Until then, bindPlayService, reBindPlayService,
     * unBindPlayService and checkReBindPlayService do nothing.
     */
    private boolean mIsFirstBindPlayService = true;
    private PlayExtraInfo playExtraInfo;
    private static final GlobalPlayConnectionInfoManager sGlobalPlayConnectionInfoManager = new GlobalPlayConnectionInfoManager();
    private boolean isOpenVehiclePlayer;
    //蓝牙设备名字和蓝牙地址
    private Pair<String, String> blueDeviceNameAndAddress = null;
    private boolean mAILoadingShown;

    public static GlobalPlayConnectionInfoManager getInstance() {
        return sGlobalPlayConnectionInfoManager;
    }

    private GlobalPlayConnectionInfoManager() {

    }

    //service 变化监听，包括 播放状态变化，音乐信息变化
    private List<IPlayCommandDispatcher> mDispatcher = new ArrayList<>();


    /**
     * A null dispatcher is ignored. Duplicates are not checked, so a dispatcher added twice
     * receives every message twice.
     */
    public void addDispatcher(IPlayCommandDispatcher dispatcher) {
        Log.i(TAG, "addDispatcher");
        if (dispatcher == null) {
            return;
        }
        mDispatcher.add(dispatcher);
    }

    /**
     * List removal drops only the first occurrence, so a dispatcher added twice needs two calls to
     * be removed.
     */
    public void removeDispatcher(IPlayCommandDispatcher dispatcher) {
        Log.i(TAG, "removeDispatcher");
        if (dispatcher == null) {
            return;
        }
        if (mDispatcher.isEmpty()) {
            return;
        }
        if (mDispatcher.contains(dispatcher)) {
            mDispatcher.remove(dispatcher);
        }
    }

    /**
     * The service invokes these methods on a binder thread. Only callback and
     * serviceDestoryCallback act; the audio-beat and FFT hooks ignore their data.
     */
    private PlayControllCallback playControllCallback = new PlayControllCallback.Stub() {

        @Override
        public void callback(int command, int arg1, int arg2, SerializableParcel info) {
            dispatchPlayCommand(command, arg1, arg2, info.serializable);
        }

        @Override
        public void onAudioBeat(boolean isBeat, float bitRate, int equal) throws RemoteException {

        }

        @Override
        public void onFFTDataCapture(float[] fft, int fftLength, int samplingRate) {

        }

        @Override
        public boolean isActivityVisible() {
            // This always reports the activity as visible, whatever the real UI state.
            return true;
        }

        @Override
        public void serviceDestoryCallback() {
            Log.d(TAG, "serviceDestoryCallback");
            mNeedReStartPlayService = true;


        }
    };

    /**
     * The arguments become the posted message's what, arg1, arg2 and obj.
     */
    public void dispatchPlayCommand(int command, int arg1, int arg2, Object info) {
        // Posting to the main-looper handler means all state changes and dispatcher calls happen
        // on the main thread, in arrival order.
        mHandler.sendMessage(mHandler.obtainMessage(command, arg1, arg2, info));
    }

    public void removePlayCommand(int command) {
        // This drops only messages with that code that are still queued; messages already being
        // handled are not affected.
        mHandler.removeMessages(command);
    }

    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Known codes update state first. Every message, known or not, then reaches all
            // dispatchers in registration order.
            switch (msg.what) {
                case 5226:
                    MiniPlayerManager.INSTANCE.processPlayState(msg.arg1);
                    break;
                case 3:
                case 6: {
                    PlayHelper.bindController(null).setPlayingState(false);
                    Log.e(TAG, "msg.ww" + msg.what + " ms" + msg.arg1);
                    break;
                }
                //播放出错
                case 100: {
                    PlayHelper.bindController(null).setPlayingState(false);
                    //上报播放出错的信息，以及错误码
                    Log.e(TAG, "msg.error" + msg.what + " ms" + msg.arg1);
                    // For 100, obj is an Object[] whose first element is the failing track id, and
                    // arg2 carries the error code handed to processSpecialError.
                    String errorIdMusic = (String) ((Object[]) msg.obj)[0];

                    MiniPlayerManager.INSTANCE.processSpecialError(msg.arg2, errorIdMusic);
                    break;
                }
                // The service sends 8 when playback starts.
                case 8: {
                    // arg1 is passed through as the player event, with -1 as its value.
                    PlayHelper.bindController(null).onPlayerEvent(msg.arg1, -1);
                    PlayHelper.bindController(null).setPlayingState(true);
                    break;
                }
                //切歌信息
                case 51: {
                    // Example: a 51 message with arg2 = 3 sets playType to 3 and clears
                    // currentMusic even if the array holds a MusicInfo. With any other type, the
                    // object is kept only if it is a MusicInfo.
                    playIndex = msg.arg1;
                    playType = msg.arg2;
                    Object[] args = (Object[]) msg.obj;
                    Object obj = args[PlayerConfig.INDEX_MUSIC_INFO];
                    // These unboxing casts throw if the service leaves an entry null or puts a
                    // different type there.
                    boolean isPlaying = (boolean) args[PlayerConfig.INDEX_IS_PLAYING];
                    int playerState = (int) args[PlayerConfig.INDEX_PLAYER_STATE];
                    boolean isRealPlaying = (boolean) args[PlayerConfig.INDEX_IS_REAL_PLAYING];

                    PlayHelper.bindController(null).onPlayerEvent(playerState, (int) args[PlayerConfig.INDEX_PLAYER_STATE_VALUE]);
                    PlayHelper.bindController(null).setPlayingState(isPlaying);
                    PlayHelper.bindController(null).onPlayingChanged(isRealPlaying);
                    if (playType == 3) {
                        currentMusic = null;
                    } else {
                        if (obj instanceof MusicInfo) {
                            currentMusic = (MusicInfo) obj;
                        } else {
                            currentMusic = null;
                        }
                    }
                    Log.e(TAG, currentMusic != null ? currentMusic.toString() : "没有歌曲");
                    if (currentMusic != null) {
                        MiniPlayerManager.INSTANCE.processPlayMusicInfo(currentMusic);
                    }
                    break;
                }
                case 310:
                    clearPlayState();
                    break;
                case 501:
                    PlayHelper.bindController(null).onPlayerEvent(msg.arg1, msg.arg2);
                    break;
                case 802:
                    // Only arg1 == 1 counts as shown; any other value hides the loading state.
                    mAILoadingShown = msg.arg1 == 1;
                    break;
                case 10: {
                    Object[][] objArr = (Object[][]) msg.obj;
                    String[] name = (String[]) objArr[0];
                    String[] uuid = (String[]) objArr[1];
                    String[] type = (String[]) objArr[2];
                    String[] host = (String[]) objArr[6];
                    Long[] volume = (Long[]) objArr[5];
                    break;
                }
                case 11:
                    PlayHelper.bindController(null).onPlayingChanged(false);
                    break;
            }
            // The for-each iterates the live ArrayList. A dispatcher that adds or removes
            // dispatchers inside dispatchPlayCommand would cause a
            // ConcurrentModificationException.
            for (IPlayCommandDispatcher dispatcher : mDispatcher) {
                dispatcher.dispatchPlayCommand(MiniSDKContext.INSTANCE.getAppContext(),
                        msg.what, msg.arg1, msg.arg2, msg.obj);
            }
        }
    };

    /**
     * This is built when the eager singleton is constructed, so MiniSDKContext must already have
     * an app context before the class is first touched.
     */
    private ServiceConnector mPlayServiceConnection = new ServiceConnector(MiniSDKContext.INSTANCE.getAppContext(), new Intent(MiniSDKContext.INSTANCE.getAppContext(), PlayService.class), "PlayService") {

        @Override
        public void onConnected(IBinder binder) {
            Log.i(TAG, "onConnected");
            PlayController controller = PlayController.Stub.asInterface(binder);
            try {
                // The callback is registered before the death link. If either step throws
                // RemoteException, the error is only printed and the controller is still handed to
                // PlayHelper below.
                controller.setCallback(playControllCallback);
                binder.linkToDeath(new IBinder.DeathRecipient() {
                    @Override
                    public void binderDied() {
                        // The SDK config chooses the outcome: rebind with connect(true), or
                        // disconnect with force.
                        if (MiniSDKContext.sdkConfig.getReBindPlayer()) {
                            Log.i(TAG, "binderDied==>reBindPlayer");
                            reBindPlayService();
                        } else {
                            Log.i(TAG, "binderDied==>unBindPlayer");
                            unBindPlayService(true);
                        }
                    }
                }, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            PlayHelper.bindController(controller).setPlayingState(null);
        }
    };

    public void checkReBindPlayService() {
        // This acts only after connectServices, and then rebinds only when PlayService reports
        // that it is not running.
        if (mPlayServiceConnection != null && !mIsFirstBindPlayService) {
            reBindPlayServiceIfNotRunning();
        }
    }

    public void reBindPlayServiceIfNotRunning() {
        if (!PlayService.isPlayServiceRunning()) {
            reBindPlayService();
        }
    }

    public void startService() {
        Bundle bundle = new Bundle();
        bundle.putFloat("player_volume", PlayerConfig.volume);
        PlayService.start(MiniSDKContext.INSTANCE.getAppContext(), bundle);
    }

    public void sendMessageToService(int command, int arg1, int arg2, Object info) {
        Log.e(TAG, "sendMessageToService:" + mPlayServiceConnection.isConnecting() + "," + mPlayServiceConnection.isConnected() +
                "," + command + "," + mIsFirstBindPlayService + "," + mNeedReStartPlayService);
        // The service is reconnected instead of receiving the command in two cases: it announced
        // its destruction, or after the first bind there is neither a live connection nor a
        // controller. In either case this command is dropped, not queued.
        if ((!mIsFirstBindPlayService && !mPlayServiceConnection.isConnected() && !PlayHelper.bindController(null).hasController()) || mNeedReStartPlayService) {
            mPlayServiceConnection.connect(true);
            mNeedReStartPlayService = false;
            return;
        } else {
            // Intent payloads go through callWithIntent. Anything else, including null, goes
            // through callWithObject.
            if (info instanceof Intent) {
                PlayHelper.bindController(null).callWithIntent(command, arg1, arg2, (Intent) info);
            } else {
                PlayHelper.bindController(null).callWithObject(command, arg1, arg2, info);
            }
        }
    }

    public int getCurrentBitrate() {
        // This returns 0 when no track is cached.
        return currentMusic != null ? currentMusic.getCurrentBitRate() : 0;
    }

    public void checkMusicInfo() {
        if (needSendMusicInfo) {
            needSendMusicInfo = false;
            sendMessageToService(51, 0, 0, null);
        }
    }

    public void unBindPlayService(boolean isForceUnBind) {
        if (!mIsFirstBindPlayService) {
            Log.d(TAG, ">>>unBindPlayService");
            // isForceUnBind is passed straight to the connector's disconnect.
            mPlayServiceConnection.disconnect(isForceUnBind);
        }
    }

    public void reBindPlayService() {
        if (!mIsFirstBindPlayService) {
            Log.d(TAG, ">>>reBindPlayService");
            mPlayServiceConnection.connect(true);
        }
    }

    public void bindPlayService() {
        if (!mIsFirstBindPlayService) {
            Log.d(TAG, ">>>bindPlayService");
            mPlayServiceConnection.connect();
        }
    }

    /**
     * This is the only place that clears the first-bind flag. Calling it again simply connects
     * again.
     */
    public void connectServices() {

        mPlayServiceConnection.connect();
        mIsFirstBindPlayService = false;

    }

    public void clearPlayState() {
        // This resets the track fields to their initial defaults. The dispatchers, the AI-loading
        // flag and the Bluetooth pair are left as they are.
        currentMusic = null;
        playIndex = 0;
        playType = 3;
        playExtraInfo = null;
        PlayHelper.bindController(null).setPlayingState(false);
    }

    public String getCurResourceId() {
        return getCurMusicInfoId();
    }

    public boolean isPlayingMusic() {
        return true;
    }

    public String getCurMusicInfoId() {
        // This returns an empty string, not null, when no track is cached.
        return currentMusic != null ? currentMusic.getId() : "";
    }

    public long getCurMusicInfoFilaterMusicId() {
        // This returns 0 when no track is cached.
        return currentMusic != null ? currentMusic.getFilterMusicId() : 0;
    }

    public PlayExtraInfo getPlayExtraInfo() {
        return playExtraInfo;
    }


    public int getPlayType() {
        return playType;
    }

    public int getPlayIndex() {
        return playIndex;
    }

    public MusicInfo getMusicInfo() {
        return currentMusic;
    }

    public Pair<String, String> getBlueDeviceNameAndAddress() {
        return blueDeviceNameAndAddress;
    }

    public void clearBlueDeviceNameAndAddress() {
        blueDeviceNameAndAddress = null;
    }

    public boolean isAILoadingShown() {
        return mAILoadingShown;
    }

    public boolean hasPlaySource() {
        // The answer depends only on the cached track from the last 51 message; it is unaffected
        // by the play state.
        return currentMusic != null;
    }

    public String getPlaySourceCover() {
        return "";
    }

    public String getCover() {
        String cover = getPlaySourceCover();
        if (!TextUtils.isEmpty(cover)) {
            return "";
        } else {
            return cover;
        }
    }
}
