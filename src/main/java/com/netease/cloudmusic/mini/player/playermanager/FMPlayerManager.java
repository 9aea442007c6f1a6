/*
 * Runs a radio-style queue in which musics holds the upcoming songs. Index 0 is the playing song
 * and index 1 the next; resetCurrentAndNextMusic copies them into currentMusic and nextMusic.
 * Skipping drops the head. prepareMusic tops the queue up from SongDataSource on
 * MiniMusicThreadPool when two or fewer songs remain, merging the results through
 * runOnPlayerHandler. The static cachedMusics carries the queue across manager switches, so the
 * next getRadioMusics puts those songs first. End and start events go to PlayAnalyseHelper with
 * mode "fm".
 */
package com.netease.cloudmusic.mini.player.playermanager;

import android.content.Intent;
import android.os.Message;

import com.netease.cloudmusic.mini.player.config.MusicEndConfig;
import com.netease.cloudmusic.mini.player.datasource.IDataSource;
import com.netease.cloudmusic.mini.player.meta.MusicInfo;
import com.netease.cloudmusic.mini.player.playermanager.base.BasePlayerListPlayerManager;
import com.netease.cloudmusic.mini.player.playermanager.base.PlayerListManagerParamsBundle;
import com.netease.cloudmusic.mini.player.playlist.IPlayerList;
import com.netease.cloudmusic.mini.player.service.PlayService;
import com.netease.cloudmusic.mini.player.util.MiniMusicThreadPool;
import com.netease.cloudmusic.minisdkbase.song.SongDataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class FMPlayerManager extends BasePlayerListPlayerManager<MusicInfo> {
    protected static final int Action_Skip = 0;
    protected static final int Action_Trash = 1;
    private static final int LIMIT = 5;
    /**
     * Shared by all instances and guarded by its own monitor: onSwitchPlayerManager fills it with
     * the outgoing queue, and getRadioMusics empties it into the next result.
     */
    private static final List<MusicInfo> cachedMusics = new ArrayList<>();
    protected List<MusicInfo> musics = new ArrayList<>();
    protected MusicInfo currentMusic;
    protected MusicInfo nextMusic;
    /**
     * Set only when prepareMusic fetches for an empty queue, and cleared when that fetch returns;
     * while set, prepareMusic returns null.
     */
    protected boolean waitingForFetchMusics = false;
    protected PlayExtraInfo myExtraInfo = new PlayExtraInfo();
    /**
     * Cleared once a fetch returns a list; until then a failed fetch makes onFetchMusicFail send a
     * blank MusicInfo.
     */
    private boolean isFirstFetch = true;

    public FMPlayerManager(PlayerListManagerParamsBundle bundle) {
        super(bundle);
        // With the queue empty, this schedules a fetch that calls play() once songs arrive.
        prepareMusic(true);
    }

    /**
     * Skips each song whose id is already queued, including one added earlier in the same batch;
     * Objects.equals also treats two null ids as equal.
     */
    private void appendMusics(List<MusicInfo> newMusics) {
        for (MusicInfo newMusic : newMusics) {
            boolean needAdd = true;
            for (MusicInfo music : musics) {
                if (Objects.equals(music.getId(), newMusic.getId())) {
                    needAdd = false;
                    break;
                }
            }
            if (needAdd) {
                musics.add(newMusic);
            }
        }
    }

    private HashMap<String, Object> genEndLog(Boolean playEndByUser,
                                              int errorType) {
        HashMap<String, Object> extraMap = new HashMap<>();
        MusicInfo musicInfo = getCurrentMusic();
        if (musicInfo == null) {
            return extraMap;
        }
        extraMap.put("file", getFileStatus());
        extraMap.put("time", PlayService.getPlayedTimeWithSpeed(musicInfo.getRealMusicId()));
        extraMap.put("end", getEndType(playEndByUser, errorType));
        extraMap.put("mode", "fm");
        return extraMap;
    }


    /**
     * Reports online when there is no playback data source or it is HTTP, and cache for any other
     * type.
     */
    private int getFileStatus() {
        int fileStatus = MusicInfo.FILESTATUS_ONLINE;
        IDataSource ds = mService.getPlayBackDataSource();
        if (ds != null) {
            if (ds.getDataSourceType() == IDataSource.DataSourceType.HTTP) {
                fileStatus = MusicInfo.FILESTATUS_ONLINE;
            } else {
                fileStatus = MusicInfo.FILESTATUS_CACHE;
            }
        }
        return fileStatus;
    }

    /**
     * An exception or an empty batch leaves the queue untouched.
     */
    private void getMusicFromAction(int type, String removeMusicId) {
        MiniMusicThreadPool.submitTask(() -> {
            List<MusicInfo> newMusics = null;
            try {
                if (type == Action_Skip) {
                    newMusics = radioSkipMusic(getCurrentTime());
                } else if (type == Action_Trash) {
                    newMusics = radioTrashMusic(getCurrentTime());
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            if (newMusics != null && newMusics.size() != 0) {
                List<MusicInfo> finalNewMusics = newMusics;
                runOnPlayerHandler(() -> {
                    // Keeps only the head, which skipMusic has already made current, so the
                    // upcoming songs come from this response.
                    if (musics.size() > 1) {
                        musics = new ArrayList<>(musics.subList(0, 1));// 只保留正在播放那首的歌单
                    }
                    appendMusics(finalNewMusics);
                    resetCurrentAndNextMusic();
                });
            }

        });
    }

    /**
     * handleMessage drops a null message or any of these four what codes before the base class
     * sees it.
     */
    public static boolean isFMIllegalMsg(Message msg) {
        if (msg == null) {
            return true;
        }
        switch (msg.what) {
            case 300:
            case 280:
            case 9:
            case 270:
                return true;
        }

        return false;
    }

    /**
     * A null fromUser counts as false unless the queue is empty, where it counts as true. Example:
     * with two songs and fromUser true, the head returns at once and the fetch later appends
     * without play(). With zero songs and fromUser false, the fetch only sends the new current
     * song to the client.
     */
    private MusicInfo prepareMusic(Boolean fromUser) {
        MusicInfo musicInfo = null;
        if (waitingForFetchMusics) {
            return null;
        }

        Boolean needOnFetchSuccess = false;
        if (fromUser != null) {
            needOnFetchSuccess = fromUser;
        }
        if (musics.size() <= 2) {
            if (musics.size() == 0) {
                sendToWaiting();
                if (fromUser == null) {
                    needOnFetchSuccess = true;
                }
                waitingForFetchMusics = true;
            } else {
                musicInfo = musics.get(0);
            }
            MusicInfo finalPrevInfo = musicInfo;
            // only start playing after the fetch when nothing was available before
            Boolean finalNeedOnFetchSuccess = musicInfo == null ? needOnFetchSuccess : false;
            MiniMusicThreadPool.submitTask(() -> {
                List<MusicInfo> newMusics = null;
                try {
                    newMusics = getRadioMusics();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                List<MusicInfo> finalNewMusics = newMusics;
                runOnPlayerHandler(() -> {
                    // A null result leaves the queue unchanged, but the flag is cleared either way
                    // so later calls can fetch again.
                    if (finalNewMusics != null) {
                        appendMusics(finalNewMusics);
                        resetCurrentAndNextMusic();
                        isFirstFetch = false;
                    }
                    waitingForFetchMusics = false;
                    if (musics.size() == 0) {
                        onFetchMusicFail();
                    } else {
                        if (finalNeedOnFetchSuccess) {
                            play();
                        } else {
                            if (finalPrevInfo == null) {
                                sendMusicInfoToClient(getCurrentMusic(), 0);
                            }
                        }
                    }
                });
            });
        } else {
            // With more than two songs queued, no fetch starts.
            resetCurrentAndNextMusic();
            musicInfo = getCurrentMusic();
        }
        return musicInfo;
    }

    @Override
    public void checkToUpdateMusicPlayRecord(int currentIndex) {
    }

    @Override
    public String prepareFilePathFromDownloadMap(MusicInfo newMusicInfo, int newQuality) {
        return null;
    }

    @Override
    public void onStartCommand(Intent intent, int flags, int startId) {

    }

    @Override
    public MusicInfo getNextRef() {
        return nextMusic;
    }

    @Override
    public MusicInfo getCurrentRef() {
        return currentMusic;
    }

    /**
     * No history is kept, so every previous-song lookup returns null.
     */
    @Override
    public MusicInfo getPrevRef() {
        return null;
    }

    @Override
    public void addToPlayRefs(Object entity) {

    }

    @Override
    public MusicInfo getCurrentMusic() {
        return getCurrentRef();
    }

    @Override
    public List<MusicInfo> getRefs() {
        return musics;
    }

    @Override
    public int getCurrentIndex() {
        // The current song is always at position 0 of musics.
        return 0;
    }

    @Override
    public List<MusicInfo> getMusics() {
        return getRefs();
    }

    @Override
    public IDataSource getNextDataSource() {
        MusicInfo nextMusic = this.nextMusic;
        return prepareDataSource(nextMusic, nextMusic, getTargetBitrate(), canNetworkForPlay());
    }

    @Override
    public MusicInfo getNextMusic() {
        return getNextRef();
    }

    @Override
    public MusicInfo getPrevMusic() {
        return null;
    }

    @Override
    public IDataSource prepareDataSource(MusicInfo prepareInfo,
                                         MusicInfo currentPlayingInfo,
                                         int targetBitrate,
                                         boolean canNetworkForPlay) {
        return super.prepareDataSource(prepareInfo, currentPlayingInfo, targetBitrate,
                canNetworkForPlay);
    }


    @Override
    public IPlayerList initPlayerList(PlayerListManagerParamsBundle paramsBundle,
                                      MusicEndConfig config) {
        return null;
    }

    @Override
    public int getPlayType() {
        return 6;
    }

    @Override
    public boolean canSwitchByUser() {
        return true;
    }

    @Override
    public IDataSource getDataSource() {
        // Uses the head and may start a refill; while an empty-queue fetch is pending, the song
        // passed on is null.
        MusicInfo musicInfo = prepareMusic(true);
        return prepareDataSource(musicInfo, musicInfo, getTargetBitrate(),
                canNetworkForPlay());
    }

    /**
     * Any errorType other than -1 yields "exception"; otherwise null gives "interrupt", true "ui"
     * and false "playend".
     */
    public static String getEndType(Boolean playEndByUser, int errorType) {
        if (errorType != -1) {
            return "exception";
        } else {
            if (playEndByUser == null) {
                return "interrupt";
            }
            return playEndByUser ? "ui" : "playend";
        }
    }

    @Override
    public IDataSource goNextDataSource(boolean playEndByUser, MusicEndConfig config) {
        // onMusicEnd runs while currentMusic is still the finished song. playEndByUser doubles as
        // needLog, so only user skips trigger the skip-action fetch.
        onMusicEnd(playEndByUser, -1, config);
        skipMusic(playEndByUser);
        return prepareDataSource(currentMusic, currentMusic, getTargetBitrate(),
                canNetworkForPlay());
    }

    @Override
    public MusicInfo goNextMusic() {
        // Advances without the skip-action fetch.
        return goNextRadioMusic(false);
    }

    public boolean isWaitingForFetchMusics() {
        return waitingForFetchMusics;
    }

    @Override
    public void logMusicEnd(Boolean playEndByUser, int errorType, MusicEndConfig config) {
        HashMap<String, Object> extraInfo = genEndLog(playEndByUser, errorType);
        PlayAnalyseHelper.INSTANCE.play(getCurrentMusic(), extraInfo);
    }

    @Override
    public void logMusicStart() {
        HashMap<String, Object> extraInfo = new HashMap<>();
        // Start events send fixed values instead of the measured ones genEndLog uses.
        extraInfo.put("file", 1);
        extraInfo.put("time", 0.0d);
        extraInfo.put("end", "");
        extraInfo.put("mode", "fm");
        PlayAnalyseHelper.INSTANCE.startPlay(getCurrentMusic(), extraInfo);
    }

    @Override
    public void onSwitchPlayerManager(PlayerListManagerParamsBundle paramsBundle,
                                      MusicEndConfig config) {
        super.onSwitchPlayerManager(paramsBundle, config);
        // Always true here, since getPlayType returns 6, so the outgoing queue replaces the cache.
        if (getPlayType() == 6) {
            synchronized (cachedMusics) {
                cachedMusics.clear();
                cachedMusics.addAll(musics);
            }
        }
        musics.clear();
        resetCurrentAndNextMusic();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unlike a switch, destruction discards the queue without caching it.
        musics.clear();
        resetCurrentAndNextMusic();
        currentMusic = null;
        nextMusic = null;
    }

    @Override
    public IDataSource getPrevDataSource() {
        return null;
    }

    @Override
    public MusicInfo goPriviousMusic() {
        return null;
    }

    public void sendToWaiting() {
    }

    /**
     * Later failures, after any fetch has succeeded, send nothing.
     */
    public void onFetchMusicFail() {
        if (isFirstFetch) {
            sendMusicInfoToClient(new MusicInfo(), 0);
        }

    }

    public List<MusicInfo> radioSkipMusic(int time) {
        return checkAudition(SongDataSource.batchFMMusicInfos(LIMIT, false));
    }

    public List<MusicInfo> radioTrashMusic(int time) {
        return checkAudition(SongDataSource.batchFMMusicInfos(LIMIT, false));
    }

    /**
     * [A,B,C,D] becomes [B,C,D] and returns B with no fetch; [A,B,C] becomes [B,C] and starts a
     * refill; [A] empties, returns null and plays after the fetch.
     */
    public MusicInfo skipMusic(boolean needLog) {
        if (musics.size() == 0) {
            if (waitingForFetchMusics) {
                sendToWaiting();
                return null;
            } else {
                return prepareMusic(true);
            }
        }
        String removeMusicId = musics.get(0).getId();
        musics.remove(0);
        musics = filterMusics(musics);
        resetCurrentAndNextMusic();
        // Passes true only when the removal emptied the queue, so only then does the fetch start
        // playback.
        MusicInfo musicInfo = prepareMusic(currentMusic == null);
        if (needLog) {
            getMusicFromAction(Action_Skip, removeMusicId);
        }

        return musicInfo;
    }

    public MusicInfo goNextRadioMusic(boolean needLog) {
        return skipMusic(needLog);
    }

    /**
     * Must run after every change to musics, because the getters read these fields, not the list;
     * each field is null when the queue is too short.
     */
    public void resetCurrentAndNextMusic() {
        currentMusic = musics.size() > 0 ? musics.get(0) : null;
        nextMusic = musics.size() > 1 ? musics.get(1) : null;
    }

    @Override
    public void handleMessage(Message msg) {
        if (isFMIllegalMsg(msg)) {
            return;
        }
        super.handleMessage(msg);
        if (msg.obj instanceof Intent) {
            Intent intent = (Intent) msg.obj;
        }
        switch (msg.what) {
            // Only the first queued song whose id matches music_id changes, and music_liked
            // defaults to false.
            case 168:
                final Intent intent = (Intent) msg.obj;
                final String id = intent.getStringExtra("music_id");
                final boolean liked = intent.getBooleanExtra("music_liked", false);
                for (MusicInfo music : musics) {
                    if (Objects.equals(music.getId(), id)) {
                        music.setLiked(liked);
                        break;
                    }
                }

                break;
        }
    }

    @Override
    public MusicInfo removeMusic(MusicInfo info) {
        return null;
    }

    @Override
    public void goToPlayRef(MusicInfo info, int index, MusicEndConfig config) {

    }

    /**
     * Returns the list it is given, null included; filterMusics below does the same.
     */
    private List<MusicInfo> checkAudition(List<MusicInfo> musicInfoList) {
        if (null == musicInfoList) {
            return musicInfoList;
        }
        return musicInfoList;
    }

    private List<MusicInfo> filterMusics(List<MusicInfo> musicInfoList) {
        if (null == musicInfoList) {
            return musicInfoList;
        }
        return musicInfoList;
    }

    /**
     * With two or more songs cached, no request is made. With fewer, a LIMIT batch is fetched and
     * the cached songs go in front: cache [X] with batch [P,Q] gives [X,P,Q], and the cache is
     * then emptied.
     */
    public List<MusicInfo> getRadioMusics() {
        List<MusicInfo> newMusics = null;
        if (cachedMusics.size() < 2) {
            newMusics = SongDataSource.batchFMMusicInfos(LIMIT, false);
        }


        synchronized (cachedMusics) {
            if (!cachedMusics.isEmpty()) {
                // If the fetch gave null but songs are cached, the cached songs are still
                // returned.
                if (newMusics == null) {
                    newMusics = new ArrayList<>();
                }

                newMusics.addAll(0, cachedMusics);
                cachedMusics.clear();
            }
        }
        return checkAudition(filterMusics(newMusics));
    }

    @Override
    public IPlayerManager updatePlayerManager(PlayerListManagerParamsBundle paramsBundle,
                                              MusicEndConfig config) {
        // Keeps this instance instead of building a new manager.
        return this;
    }
}
