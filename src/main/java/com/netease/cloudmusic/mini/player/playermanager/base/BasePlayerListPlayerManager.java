/*
 * A list-backed player manager that keeps its queue in an IPlayerList built by the subclass, and
 * answers current, next, previous and ref queries by delegating to that list. The constructor
 * builds the list once, and updatePlayerManager can rebuild it later from a new bundle. Player
 * messages either stop playback and empty the list, or hand a payload to the subclass through
 * addToPlayRefs and then seek.
 */
package com.netease.cloudmusic.mini.player.playermanager.base;

import android.os.Message;

import com.netease.cloudmusic.mini.player.config.MusicEndConfig;
import com.netease.cloudmusic.mini.player.meta.MusicInfo;
import com.netease.cloudmusic.mini.player.playermanager.IPlayerManager;
import com.netease.cloudmusic.mini.player.playlist.IPlayerList;

import java.util.ArrayList;
import java.util.List;

public abstract class BasePlayerListPlayerManager<T> extends BasePlayerManager<T> {
    protected IPlayerList<T> mPlayerList;
    protected static long sUpdatePlayResourceTime = Long.MAX_VALUE;

    /**
     * The superclass constructor sets mService first, and then initPlayerList is called. It runs
     * before any subclass field initializers, so an implementation can rely only on the bundle and
     * inherited state.
     */
    public BasePlayerListPlayerManager(PlayerListManagerParamsBundle bundle) {
        super(bundle);
        updatePlayerManager(bundle, null);
    }

    @Override
    public IPlayerManager updatePlayerManager(PlayerListManagerParamsBundle bundle, MusicEndConfig musicEndConfig) {
        // The previous list is replaced, not merged, so refs queued before the update are no
        // longer reachable through this manager.
        mPlayerList = initPlayerList(bundle, musicEndConfig);
        return this;
    }

    /**
     * The error code takes priority over uiChange. For example, (true, -1) gives "ui", (false, -1)
     * gives "playend", (null, -1) gives "interrupt", and any code other than -1 gives "exception"
     * whatever uiChange is.
     */
    public static String getEndType(Boolean uiChange, int errorCode) {
        return errorCode != BasePlayerManager.PLAY_ERROR_CODE_NO_ERROR ? "exception" :
                (null == uiChange ? "interrupt" : (uiChange ? "ui" : "playend"));
    }

    /**
     * Stops the service before clearing, so no track keeps playing from a list that has just been
     * emptied.
     */
    private void stopAndCleanCache() {
        mService.stop(null, -1);
        if (null != mPlayerList) {
            mPlayerList.clearPlayerList();
        }
    }

    /**
     * Accepts a single ref or an ArrayList of refs and returns a new list. A null or an unmatched
     * type yields an empty list, and elements of an ArrayList are not type-checked.
     */
    public ArrayList<T> convertToRefList(Class<T> typeClass, Object param) {
        ArrayList<T> allRefs = new ArrayList<>();
        if (param == null) {
            return allRefs;
        }
        if (typeClass.isAssignableFrom(param.getClass())) {
            allRefs.add((T) param);
        } else if (param instanceof ArrayList) {
            allRefs.addAll((ArrayList<T>) param);
        }
        return allRefs;
    }

    public abstract void addToPlayRefs(Object param);

    public abstract IPlayerList initPlayerList(PlayerListManagerParamsBundle bundle, MusicEndConfig musicEndConfig);

    @Override
    public int getCurrentIndex() {
        return mPlayerList.getCurrentIndex();
    }

    @Override
    public T getCurrentRef() {
        return mPlayerList.getCurrentRef();
    }

    @Override
    public T getNextRef() {
        return mPlayerList.getNext();
    }

    @Override
    public T getPrevRef() {
        return mPlayerList.getPrevious();
    }

    @Override
    public List<T> getRefs() {
        return mPlayerList.getRefsForPlayModeChange();
    }

    @Override
    public void handleMessage(Message msg) {
        // Base handling runs first, then the list-specific cases. Other what values fall through
        // untouched.
        super.handleMessage(msg);
        switch (msg.what) {
            case 169:
            case 311:
                stopAndCleanCache();
                break;
            case 280:
                addToPlayRefs(msg.obj);
                // arg1 carries a seek position for the newly added refs, and 0 means no seek.
                int recordTime = msg.arg1;
                if (0 != recordTime) {
                    mService.seek(recordTime);
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public MusicInfo removeMusic(MusicInfo musicInfo) {
        // Returns the argument it was given, not an element taken from the list.
        mPlayerList.removeMusic(musicInfo);
        return musicInfo;
    }
}
