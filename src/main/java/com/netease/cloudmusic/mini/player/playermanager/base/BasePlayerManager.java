/*
 * Shared playback logic that turns the current, next or previous queue entry into a playable data
 * source. Subclasses provide the queue through getCurrentMusic, goNextMusic, goPriviousMusic and
 * getCurrentIndex, plus optional local-file lookup and policy defaults. preparePlayableDataSource
 * is the core: it tries local files first, then a remote source, and skips entries that yield
 * nothing. The go* methods report the end of the current track to the client and log it before
 * moving on. The class is also a BroadcastReceiver, but its receive and registration hooks are
 * empty here.
 */
package com.netease.cloudmusic.mini.player.playermanager.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;

import com.netease.cloudmusic.mini.player.config.MusicEndConfig;
import com.netease.cloudmusic.mini.player.datasource.ComplexBaseDataSource;
import com.netease.cloudmusic.mini.player.datasource.ComplexDataSource;
import com.netease.cloudmusic.mini.player.datasource.IDataSource;
import com.netease.cloudmusic.mini.player.meta.MusicInfo;
import com.netease.cloudmusic.mini.player.playermanager.IPlayerManager;
import com.netease.cloudmusic.mini.player.service.IPlayService;
import com.netease.cloudmusic.mini.player.service.PlayService;

import java.io.Serializable;

public abstract class BasePlayerManager<T> extends BroadcastReceiver implements IPlayerManager<T> {

    public static final int PLAY_ERROR_CODE_NO_ERROR = -1;
    protected IPlayService mService;

    /**
     * The service comes from the bundle and is shared with every helper that forwards to it. Some
     * of those forwarders null-check it, but runOnPlayerHandler does not.
     */
    public BasePlayerManager(PlayerListManagerParamsBundle bundle) {
        mService = bundle.getService();
    }

    public int getCurrentPosition() {
        return PlayService.getPlayerPosition();
    }

    public int getCurrentTime() {
        return PlayService.resolvePosition();
    }

    @Override
    public IDataSource getDataSource() {
        return preparePlayableDataSource(PrepareType.PRESENT);
    }

    @Override
    public IDataSource getNextDataSource() {
        return preparePlayableDataSource(PrepareType.NEXT, 0);
    }

    @Override
    public IDataSource<MusicInfo> getNextDataSourceWithoutSwitch() {
        return preparePlayableDataSource(PrepareType.NEXT, 0);
    }

    @Override
    public IDataSource getPrevDataSource() {
        return preparePlayableDataSource(PrepareType.PREVIOUS, 0);
    }

    @Override
    public IDataSource<MusicInfo> getPrevDataSourceWithoutSwitch() {
        return preparePlayableDataSource(PrepareType.PREVIOUS, 0);
    }

    @Override
    public IDataSource getTargetBitrateDataSource(int targetBitrate) {
        // Bypasses the skip loop: it prepares only the current entry at the given bitrate, adds no
        // "switch_source" extra, and may return null.
        return prepareDataSource(getCurrentRef(), getCurrentMusic(), targetBitrate, canNetworkForPlay());
    }

    @Override
    public IDataSource getTargetDataSource() {
        return goToDataSource();
    }

    @Override
    public IDataSource goNextDataSource(boolean canStartImmediately, MusicEndConfig musicEndConfig) {
        // The end is recorded before advancing, so the report and log describe the track that was
        // playing. canStartImmediately is passed as a non-null uiChange, which never yields
        // "interrupt".
        onMusicEnd(canStartImmediately, PLAY_ERROR_CODE_NO_ERROR, musicEndConfig);
        return preparePlayableDataSource(PrepareType.NEXT, 0);
    }

    @Override
    public IDataSource goPrevDataSource(boolean canStartImmediately, MusicEndConfig musicEndConfig) {
        onMusicEnd(canStartImmediately, PLAY_ERROR_CODE_NO_ERROR, musicEndConfig);
        // Unlike goNextDataSource, the switch-source flag here follows canStartImmediately: 1 when
        // true, 0 when false.
        return preparePlayableDataSource(PrepareType.PREVIOUS, canStartImmediately ? 1 : 0);
    }

    @Override
    public IDataSource goToDataSource() {
        return preparePlayableDataSource(PrepareType.GOTO, 1);
    }

    public void gotoPlay() {

        if (null != mService) {
            mService.gotoPlay();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {

            default:
                break;
        }
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onPlaybackStatusChanged(int state) {

    }

    @Override
    public void onDestroy() {
        unRegisterReceiver();
    }

    @Override
    public void onMusicEnd(Boolean uiChange, int errorCode, MusicEndConfig musicEndConfig) {
        // The client is told the position, time and track of the ending music before the subclass
        // logging runs.
        sendMessageToClient(1010, getCurrentPosition(), getCurrentTime(), getCurrentMusic());
        logMusicEnd(uiChange, errorCode, musicEndConfig);
    }

    @Override
    public void onMusicStart() {
        logMusicStart();
    }

    @Override
    public void onReceive(Context context, Intent intent) {

    }

    @Override
    public void onSwitchPlayerManager(PlayerListManagerParamsBundle bundle, MusicEndConfig musicEndConfig) {
        onMusicEnd(true, PLAY_ERROR_CODE_NO_ERROR, musicEndConfig);
        // Switching to a manager with the same play type keeps this receiver registered. Only a
        // different type unregisters it.
        if (bundle.getPlayType() == getPlayType()) {
            return;
        }
        unRegisterReceiver();
    }

    public void play() {

        if (null != mService) {
            mService.play(0);
        }
    }

    @Override
    public void registerReceiver() {

    }

    public IDataSource<MusicInfo> preparePlayableDataSource(PrepareType from) {
        return preparePlayableDataSource(from, 0);
    }

    public void runOnPlayerHandler(Runnable runnable) {
        mService.runOnPlayerHandler(runnable);
    }

    @Override
    public void unRegisterReceiver() {

    }

    @Override
    public void checkToUpdateMusicPlayRecord(int position) {
    }

    @Override
    public IDataSource<MusicInfo> getDataSource(boolean isAutoChange) {
        return preparePlayableDataSource(PrepareType.PRESENT, isAutoChange ? 1 : 0);
    }

    public abstract String prepareFilePathFromDownloadMap(MusicInfo musicInfo, int playBitrate);

    /**
     * isFromUserSwitch is ignored, and this delegates to the four-argument version.
     */
    public IDataSource<MusicInfo> prepareDataSource(T ref, MusicInfo musicInfo, int playBitrate, boolean canRemotePlay, boolean isFromUserSwitch) {
        return prepareDataSource(ref, musicInfo, playBitrate, canRemotePlay);
    }

    /**
     * Returns null for a null track, or when there is no local file and remote play is not
     * possible.
     */
    public IDataSource prepareDataSource(T ref, MusicInfo musicInfo, int playBitrate, boolean canRemotePlay) {
        if (musicInfo == null) {
            return null;
        }

        IDataSource dataSource;

        // 本地文件优先
        dataSource = prepareFileDataSource(ref, musicInfo, playBitrate, canRemotePlay);


        if (null != dataSource) {
            return dataSource;
        }

        // 网络数据源: 需有 FilterMusicId 或 Id，且允许网络播放
        if ((musicInfo.getFilterMusicId() > 0 || !TextUtils.isEmpty(musicInfo.getId())) && canRemotePlay) {

            ComplexBaseDataSource.ComplexDataSourceConfig config = new ComplexBaseDataSource.ComplexDataSourceConfig();
            // Only loadType is set on the config before the remote source is built.
            config.loadType = 0;

            dataSource = ComplexDataSource.newInstance(musicInfo, config);
        }

        return dataSource;
    }

    /**
     * The default has no local files. Subclasses override this to return a file-backed source,
     * which then takes priority.
     */
    public IDataSource prepareFileDataSource(T ref, MusicInfo musicInfo, int playBitrate, boolean noCache) {
        return null;
    }

    /**
     * Loops over the queue until an entry yields a data source, then tags it with "switch_source"
     * set to sourceType. PRESENT or GOTO read the current entry, NEXT advances with goNextMusic,
     * and PREVIOUS uses goPriviousMusic.
     */
    public IDataSource<MusicInfo> preparePlayableDataSource(PrepareType from, int sourceType) {
        //根据当前歌单播放模式获取数据源
        int playBitrate = getTargetBitrate();
        boolean canRemotePlay = canNetworkForPlay();
        // Captured before any movement so a full wrap can be detected. For example, with three
        // entries at index 1 and NEXT, failures at 2, 0 and then 1 return null once the index is
        // back at 1.
        int startIndex = getCurrentIndex();
        while (true) {
            MusicInfo info = (from == PrepareType.PRESENT || from == PrepareType.GOTO)
                    ? getCurrentMusic() : (from == PrepareType.NEXT ? goNextMusic() : goPriviousMusic());
            getPlayType();
            IDataSource dataSource = prepareDataSource(getCurrentRef(), info, playBitrate, canRemotePlay);
            if (dataSource == null) {//如果该配置数据源无效，则向后查找一个配置数据源不为空的音乐
                // The && binds tighter than ||. Play mode 3 stops after the first failure,
                // otherwise stepping stops only when moving and back at the start index.
                if ((getPlayMode() == 3) || (from != PrepareType.PRESENT && from != PrepareType.GOTO) && getCurrentIndex() == startIndex) {//没有适合的数据源，已经Loop Once
                    return null;
                }
                if (from == PrepareType.PRESENT) {
                    // A failed present entry falls forward to the next one, while a failed GOTO
                    // gives up at once.
                    from = PrepareType.NEXT;
                } else if (from == PrepareType.GOTO) {
                    return null;
                }
            } else {
                dataSource.setExtraInfo("switch_source", sourceType);
                return dataSource;
            }
        }
    }

    private boolean filterVIPMusic(final MusicInfo current) {
        boolean needSkip = false;
        return needSkip;
    }

    /**
     * Policy defaults for subclasses to override: remote play is allowed, the bitrate is 128 and
     * the play mode is 1.
     */
    public boolean canNetworkForPlay() {
        return true;
    }

    @Override
    public boolean checkIfStopWhenPlayComplete() {
        return false;
    }

    public void sendMusicInfoToClient(MusicInfo musicInfo, int position) {
        if (mService != null) mService.sendMusicInfoToClient(musicInfo, position);
    }

    public void sendMessageToClient(int what, int time, int duration, Serializable content) {
        if (mService != null) mService.sendMessageToClient(what, time, duration, content);
    }

    public int getTargetBitrate() {
        return 128;
    }

    @Override
    public int getPlayMode() {
        return 1;
    }

    /**
     * PRESENT and GOTO read the current entry without moving, while NEXT and PREVIOUS move the
     * queue before reading.
     */
    public enum PrepareType {
        NEXT, GOTO, PRESENT, PREVIOUS
    }
}
