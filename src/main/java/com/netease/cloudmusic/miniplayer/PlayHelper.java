/*
 * Wraps a remote PlayController binder in one shared instance and exposes its queries and commands
 * as plain calls. The binder-backed methods share one pattern: with no controller bound they log
 * and return a fixed default. They catch RemoteException, and on a dead binder they first ask
 * GlobalPlayConnectionInfoManager to rebind the play service. The play index, extra info and music
 * info come from that manager instead of the binder. The playing flag is cached in playingCache,
 * filled lazily by isPlaying and replaced by setPlayingState.
 */
package com.netease.cloudmusic.miniplayer;

import android.content.Intent;
import android.os.DeadObjectException;
import android.os.RemoteException;
import android.util.Log;

import com.netease.cloudmusic.mini.player.aidl.PlayController;
import com.netease.cloudmusic.mini.player.manager.GlobalPlayConnectionInfoManager;
import com.netease.cloudmusic.mini.player.meta.MusicInfo;
import com.netease.cloudmusic.mini.player.playermanager.PlayExtraInfo;

import java.io.Serializable;

public class PlayHelper {
    /**
     * Created on the first bindController call; getInstance also goes through that synchronized
     * method.
     */
    public static PlayHelper instance;

    public final String tag = "PlayHelper";
    public PlayController playController;
    /**
     * null means not yet known, so isPlaying asks the controller; isPlayingCached treats null as
     * false.
     */
    public Boolean playingCache = null;

    public PlayHelper() {
    }

    /**
     * Creates the shared instance if needed and stores a non-null controller on it. A null
     * argument keeps the existing controller, which lets getInstance fetch the instance without
     * changing it.
     */
    public static synchronized PlayHelper bindController(PlayController playController) {
        if (null == instance) {
            instance = new PlayHelper();
        }
        if (null != playController) {
            instance.playController = playController;
        } else playController = instance.playController;
        return instance;
    }

    /**
     * Takes the class lock on every call through bindController.
     */
    public static PlayHelper getInstance() {
        return bindController(null);
    }

    public int getAudioSessionId() {
        if (null == playController) {
            Log.e(tag, "playController is null");
            return 0;
        }
        try {
            return playController.getAudioSessionId();
        } catch (RemoteException e) {
            e.printStackTrace();
            // Only a dead binder triggers a rebind; other RemoteExceptions fall through to the
            // default.
            if (e instanceof DeadObjectException) {
                GlobalPlayConnectionInfoManager.getInstance().reBindPlayService();
            }
        }
        return 0;
    }

    public int getPlayIndex() {
        return GlobalPlayConnectionInfoManager.getInstance().getPlayIndex();
    }

    public int getDefaultIndex() {
        return 0;
    }

    public void onPlayerEvent(int event, int value) {

    }

    public PlayController getPlayController() {
        return this.playController;
    }

    public int getPlayType() {
        return getPlayTypeSafe();
    }

    /**
     * Falls back to 3 when unbound or when the call fails; getPlayType delegates here.
     */
    public int getPlayTypeSafe() {
        if (null == playController) {
            Log.e(tag, "playController is null");
            return 3;
        }
        try {
            return playController.getPlayType();
        } catch (RemoteException e) {
            e.printStackTrace();
            if (e instanceof DeadObjectException) {
                GlobalPlayConnectionInfoManager.getInstance().reBindPlayService();
            }
        }
        return 3;
    }

    public int getPlaybackState() {
        if (null == playController) {
            Log.e(tag, "playController is null");
            return 0;
        }
        try {
            return playController.getPlaybackState();
        } catch (RemoteException e) {
            e.printStackTrace();
            if (e instanceof DeadObjectException) {
                GlobalPlayConnectionInfoManager.getInstance().reBindPlayService();
            }
        }
        return 0;
    }

    /**
     * Defaults to 1.0f when unbound or on failure.
     */
    public float getAudioVolume() {
        if (null == playController) {
            Log.e(tag, "playController is null");
            return 1.0f;
        }
        try {
            return playController.getAudioVolume();
        } catch (RemoteException e) {
            e.printStackTrace();
            if (e instanceof DeadObjectException) {
                GlobalPlayConnectionInfoManager.getInstance().reBindPlayService();
            }
        }
        return 1.0f;
    }

    /**
     * Served from GlobalPlayConnectionInfoManager with no binder call and no controller check, as
     * is getMusicInfo below.
     */
    public PlayExtraInfo getPlayExtraInfo() {
        return GlobalPlayConnectionInfoManager.getInstance().getPlayExtraInfo();
    }

    public MusicInfo getMusicInfo() {
        return GlobalPlayConnectionInfoManager.getInstance().getMusicInfo();
    }

    /**
     * 仅用于动态获取播放状态标志【请勿使用，会导致大量binder通信】
     */
    @Deprecated()
    public int getPlayingState() {
        if (null == playController) {
            Log.e(tag, "playController is null");
            return 0;
        }
        try {
            return playController.getPlayingState();
        } catch (RemoteException e) {
            e.printStackTrace();
            if (e instanceof DeadObjectException) {
                GlobalPlayConnectionInfoManager.getInstance().reBindPlayService();
            }
        }
        return 0;
    }

    public boolean hasController() {
        return playController != null;
    }

    /**
     * Empty hook; setPlayingState calls it after each cache update, passing false when the cache
     * is cleared.
     */
    public void onPlayingChanged(boolean isPause) {
    }

    /**
     * 是否正在进行DLNA投屏
     */
    public boolean isDlnaPlaying() {
        if (null == playController) {
            Log.e(tag, "playController is null");
            return false;
        }
        try {
            return playController.isDlnaPlaying();
        } catch (RemoteException e) {
            e.printStackTrace();
            if (e instanceof DeadObjectException) {
                GlobalPlayConnectionInfoManager.getInstance().reBindPlayService();
            }
        }
        return false;
    }

    /**
     * 播放引擎是否未初始化
     */
    public boolean isPlayerNotInit() {
        if (null == playController) {
            Log.e(tag, "playController is null");
            return false;
        }
        try {
            return playController.isPlayerNotInit();
        } catch (RemoteException e) {
            e.printStackTrace();
            if (e instanceof DeadObjectException) {
                GlobalPlayConnectionInfoManager.getInstance().reBindPlayService();
            }
        }
        return false;
    }

    /**
     * Never contacts the controller; reports false until a value has been cached.
     */
    public boolean isPlayingCached() {
        return null != playingCache ? playingCache : false;
    }

    /**
     * The controller is queried only while playingCache is null; later calls use the cached value
     * until setPlayingState replaces it. The cache is true while playing, as messages 8 and 51 set
     * it. Returns true when no controller is bound or the call fails.
     */
    public boolean isPlaying() {
        if (null == playController) {
            Log.e(tag, "playController is null");
            return true;
        }
        try {
            if (playingCache == null) {
                // If the remote call throws, the assignment never happens, so the cache stays null
                // and the next call asks again.
                playingCache = !playController.isPlayingPausedByUserOrStopped();
            }
            return playingCache;
        } catch (RemoteException e) {
            e.printStackTrace();
            if (e instanceof DeadObjectException) {
                GlobalPlayConnectionInfoManager.getInstance().reBindPlayService();
            }
        }
        return true;
    }

    /**
     * Queries the controller on every call with no caching, unlike isPlaying, and defaults to
     * false.
     */
    public boolean isRealPlayingNow() {
        if (null == playController) {
            Log.e(tag, "playController is null");
            return false;
        }
        try {
            return playController.isRealPlaying();
        } catch (RemoteException e) {
            e.printStackTrace();
            if (e instanceof DeadObjectException) {
                GlobalPlayConnectionInfoManager.getInstance().reBindPlayService();
            }
        }
        return false;
    }

    public boolean isStopAfterComplete() {
        if (null == playController) {
            Log.e(tag, "playController is null");
            return false;
        }
        try {
            return playController.isStopPlayAfterComplete();
        } catch (RemoteException e) {
            e.printStackTrace();
            if (e instanceof DeadObjectException) {
                GlobalPlayConnectionInfoManager.getInstance().reBindPlayService();
            }
        }
        return false;
    }

    /**
     * obj is cast to Serializable and wrapped in SerializableParcel to cross the binder. A
     * non-Serializable object throws ClassCastException, which is not caught here.
     */
    public void callWithObject(int action, int arg0, int arg1, Object obj) {
        if (null == playController) {
            Log.e(tag, "playController is null");
            return;
        }
        try {
            playController.call(action, arg0, arg1, new SerializableParcel((Serializable) obj));
        } catch (RemoteException e) {
            e.printStackTrace();
            if (e instanceof DeadObjectException) {
                GlobalPlayConnectionInfoManager.getInstance().reBindPlayService();
            }
        }
    }

    /**
     * Works like callWithObject but hands the Intent straight to call2.
     */
    public void callWithIntent(int action, int arg0, int arg1, Intent intent) {
        if (null == playController) {
            Log.e(tag, "playController is null");
            return;
        }
        try {
            playController.call2(action, arg0, arg1, intent);
        } catch (RemoteException e) {
            e.printStackTrace();
            if (e instanceof DeadObjectException) {
                GlobalPlayConnectionInfoManager.getInstance().reBindPlayService();
            }
        }
    }

    public boolean canAddToNextPlay() {
        if (null == playController) {
            Log.e(tag, "playController is null");
            return false;
        }
        try {
            return playController.canAddMusicToNextPlay();
        } catch (RemoteException e) {
            e.printStackTrace();
            if (e instanceof DeadObjectException) {
                GlobalPlayConnectionInfoManager.getInstance().reBindPlayService();
            }
        }
        return false;
    }

    /**
     * null clears the cache so the next isPlaying asks the controller again; listeners get false
     * in that case.
     */
    public void setPlayingState(Boolean value) {
        playingCache = value;
        if (null != value) {
            onPlayingChanged(value);
        } else {
            onPlayingChanged(false);
        }
    }
}
