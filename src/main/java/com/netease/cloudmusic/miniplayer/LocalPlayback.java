/*
 * Drives one audio player through prepare, play, pause, seek and stop, tracking a numeric playback
 * state, an audio focus state and a Wi-Fi lock. play and startPlayback create or reset the player,
 * request focus and prepare asynchronously. The player's callbacks (onPrepared, onInfo,
 * onSeekComplete and the rest) feed into configMediaPlayerState, which uses the focus state,
 * playOnFocusGain and streamPosition to decide whether to start, seek, pause or duck. Focus
 * changes come from the AudioManager listener or from a broadcast receiver, and both go through
 * one Handler so they are handled on its looper. The registered Callback hears a state change only
 * when the state value actually differs.
 */
package com.netease.cloudmusic.miniplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.netease.cloudmusic.mini.player.PlayerLog;
import com.netease.cloudmusic.mini.player.core.IAudioPlayer;
import com.netease.cloudmusic.mini.player.core.IAudioPlayerCallback;
import com.netease.cloudmusic.mini.player.datasource.IDataSource;
import com.netease.cloudmusic.mini.player.ncm.NCMAudioPlayer;
import com.netease.cloudmusic.mini.player.playback.IMusicPlayback;
import com.netease.cloudmusic.mini.player.playback.Playback;
import com.netease.cloudmusic.mini.player.service.IPlayService;
import com.netease.cloudmusic.mini.player.utils.AudioConst;
import com.netease.cloudmusic.minisdkbase.utils.MiniSDKContext;

import java.io.IOException;

public class LocalPlayback<T> implements Playback<T>, AudioManager.OnAudioFocusChangeListener, IAudioPlayerCallback, IMusicPlayback {

    public static final String TAG = "LocalPlayback";
    /**
     * Handler message code for focus changes: arg1 carries the AudioManager focus-change value and
     * arg2 marks the source, 1 from onAudioFocusChange and 0 from focusReceiver.
     */
    public static final int MSG_AUDIO_FOCUS_CHANGE = 500;
    /**
     * state while the player is still preparing
     */
    public static final int STATE_PREPARING = Integer.MIN_VALUE;
    public static final int INVALID_STATE = -1;

    // playback states: 0 none, 1 stopped, 2 paused, 3 playing, 6 buffering, STATE_PREPARING while preparing
    public int state = 0;
    public int lastState = INVALID_STATE;
    public boolean initialized;
    public float volume = 1.0f;
    /**
     * Position to apply when the player is (re)started: 0 means no pending position, -1 means stay
     * paused, and any positive value is a pending seek target in player time that also overrides
     * the live position in getCurrentStreamPosition until onSeekComplete or onTrackChanged clears
     * it.
     */
    public int streamPosition;
    /**
     * Whether the next configMediaPlayerState call with focus held should start the player; set by
     * onPrepared, resumeInner and a transient focus loss while playing, and cleared by pause,
     * stop, errors and once configMediaPlayerState has acted on it.
     */
    public boolean playOnFocusGain;

    /**
     * One of FOCUS_STATE_NONE, FOCUS_STATE_DUCK or FOCUS_STATE_GAINED; configMediaPlayerState
     * pauses on NONE, ducks on DUCK and restores volume on GAINED.
     */
    public int audioFocusState = FOCUS_STATE_NONE;
    public AudioManager audioManager;
    /**
     * Applied to both channels while ducked; the stored volume field is left alone so
     * restoreVolume can return to it.
     */
    public static final float DUCK_VOLUME = 0.2f;
    public static final float FULL_VOLUME = 1.0f;
    public static final float MUTE_VOLUME = 0.0f;
    public static final float DEFAULT_VOLUME = FULL_VOLUME;
    /**
     * When false, requestAudioFocus skips the request while focus is ducked, so playback stays at
     * duck volume instead of claiming full focus.
     */
    public boolean forceFocusRequest = true;

    public final IPlayService playService;

    public Handler handler;

    public IAudioPlayer audioPlayer;
    public IDataSource<T> dataSource;
    public BizProvider<T> bizProvider;

    /**
     * Acquired when playback starts or resumes and released on pause and stop; isHeld is checked
     * before each acquire so the lock is never taken twice.
     */
    public final WifiManager.WifiLock wifiLock;
    /**
     * Guards against registering focusReceiver twice or unregistering it when it is not
     * registered.
     */
    public boolean receiverRegistered;
    public Callback<T> callback;

    public boolean released = false;

    public LocalPlayback(IPlayService playService) {
        // Binds the Handler to the calling thread's looper, so this constructor must run on a
        // thread that has a Looper.
        this(playService, Looper.myLooper());
    }

    public LocalPlayback(IPlayService playService, Looper looper) {
        this.playService = playService;
        try {
            // A null context or application context leaves audioManager null; every focus call
            // checks for that and then does nothing.
            audioManager = (AudioManager) playService.context().getApplicationContext()
                    .getSystemService(Context.AUDIO_SERVICE);
        } catch (NullPointerException nullpE) {
            PlayerLog.logBreak(TAG, "mAudioManager init failed" + nullpE);
        }
        WifiManager wifiManager = (WifiManager) playService.context().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // Devices on API 29 and above get the high-performance Wi-Fi mode, older ones get the full
        // mode.
        int wifiLockMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
                WifiManager.WIFI_MODE_FULL_HIGH_PERF :
                WifiManager.WIFI_MODE_FULL;
        wifiLock = wifiManager.createWifiLock(wifiLockMode, "NeteaseMusicWifiLock");

        // Every focus change is handled here, on the given looper, so handleAudioFocusChange never
        // runs at the same time as another focus change.
        handler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_AUDIO_FOCUS_CHANGE) {
                    if (audioPlayer == null) {
                        return;
                    }
                    // Focus changes are dropped entirely, and no state is touched, when the SDK
                    // config says to ignore them or no player exists yet.
                    if (MiniSDKContext.sdkConfig.getIgnoreAudioFocusChange()) {
                        return;
                    }
                    // arg2 == 1 marks a change from the AudioManager listener and 0 one from the
                    // broadcast receiver; handleAudioFocusChange only logs this flag.
                    handleAudioFocusChange(msg.arg1, msg.arg2 == 1);
                }
            }
        };
    }

    public int getAudioFocusState() {
        return audioFocusState;
    }

    public void setForceFocusRequest(boolean force) {
        forceFocusRequest = force;
    }

    /**
     * called when abandon audio focus
     */
    public final void abandonAudioFocus() {
        // Focus is given up only from the gained state, and the state is set to none only when the
        // system grants the abandon; a ducked state is left as it is.
        if (audioFocusState == FOCUS_STATE_GAINED) {
            if (audioManager != null && audioManager.abandonAudioFocus(LocalPlayback.this)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                audioFocusState = FOCUS_STATE_NONE;
            }
        }
    }

    public void pausePlayer() {
        if (audioPlayer != null) {
            audioPlayer.pause();
        }
    }

    public final void registerFocusReceiver() {
        // Listens for the "audioFocus" and "unAudioFocus" actions, and the receiver forwards each
        // as a focus change through the handler.
        if (receiverRegistered == false) {
            IntentFilter focusFilter = new IntentFilter("audioFocus");
            focusFilter.addAction("unAudioFocus");
            playService.context().registerReceiver(this.focusReceiver, focusFilter);
            receiverRegistered = true;
        }
    }

    @Override
    public IDataSource<T> getNextDataSource() {
        return null;
    }

    @Override
    public Callback<T> getCallback() {
        return this.callback;
    }

    @Override
    public IDataSource<T> getCurrentDataSource() {
        return dataSource;
    }

    @Override
    public int getCurrentStreamPosition() {
        // Example: with no pending seek (streamPosition 0), a player at 30000 and an audition
        // starting at 60000, the result is 90000, so callers see the position within the full
        // track rather than within the audition clip.
        int currentPosition = streamPosition > 0 ? streamPosition : getPlayerPositionSafe(audioPlayer);
        if (this.dataSource != null && this.bizProvider != null) {
            if (this.bizProvider.isCurrentMusicPlayingAudition()) {
                currentPosition += this.dataSource.getBizMusicMeta().getAuditionStartPosition();
            }
        }
        return currentPosition;
    }

    @Override
    public int getPlayedTime(String playUrl) {
        return audioPlayer == null ? 0 : audioPlayer.getPlayedTime(playUrl);
    }

    @Override
    public int getPlayedTimeWithSpeed(String playUrl) {
        return audioPlayer == null ? 0 : audioPlayer.getPlayedTimeWithSpeed(playUrl);
    }

    @Override
    public int getPlayerCurrentPosition() {
        return getPlayerPositionSafe(audioPlayer);
    }

    /**
     * Returns 0 with no player, or when the player throws IllegalStateException because it is in a
     * state that cannot report a position.
     */
    public int getPlayerPositionSafe(IAudioPlayer audioPlayer) {
        int currentPosition = 0;
        if (audioPlayer != null) {
            try {
                currentPosition = audioPlayer.getCurrentPosition();
            } catch (IllegalStateException e) {
                // ignore this error
            }
        }
        return currentPosition;
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public void setState(int state) {
        this.state = state;
    }

    @Override
    public float getVolume() {
        logLocal(TAG, ">>>>LocalPlayback gettVolume:" + volume + " " + audioPlayer);
        return volume;
    }

    @Override
    public void setVolume(float volume) {
        this.volume = volume;
        logLocal(TAG, ">>>>LocalPlayback setVolume:" + volume + " " + audioPlayer);
        if (this.audioPlayer != null) {
            audioPlayer.setVolume(volume);
        }
    }

    @Override
    public boolean isBuffering() {
        // Preparing counts as buffering, so callers show a loading state both before the first
        // start and during rebuffering.
        return state == 6 || state == STATE_PREPARING;
    }

    @Override
    public boolean isPausing() {
        return state == 2;
    }

    @Override
    public boolean isPlaying() {
        // Preparing and buffering count as playing so that user-facing state stays "playing"
        // through those stalls; isRealPlaying is the stricter check.
        return state == 3 || state == 6 || state == STATE_PREPARING;
    }

    @Override
    public boolean isRealPlaying() {
        return isPlayerPlaying(audioPlayer);
    }

    public boolean isPlayerPlaying(IAudioPlayer audioPlayer) {
        boolean isPlaying = false;
        try {
            if (audioPlayer != null) {
                // True only when the player itself reports playing and the state is 3; buffering
                // (6) and preparing therefore return false here.
                isPlaying = audioPlayer.isPlaying() && state == 3;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return isPlaying;
    }

    /**
     * Requires a non-null player; after this ensurePlayerCreated builds a new one on the next
     * startPlayback.
     */
    public void releasePlayer() {
        audioPlayer.release();
        audioPlayer = null;
    }

    public void resetPlayer() {
        audioPlayer.reset();
    }

    public final void rewindPlayer() {
        audioPlayer.reset();
    }

    public void resetVolume() {
        audioPlayer.resetVolume();
    }

    @Override
    public void prepareNextPlay(IDataSource<T> newDataSource, BizProvider<T> bizProvider) {

    }

    @Override
    public void setCallback(Callback<T> callback) {
        this.callback = callback;
    }

    @Override
    public void setCurrentStreamPosition(int pos) {
        this.streamPosition = pos;
    }

    @Override
    public void switchToNextDataSource() {

    }

    /**
     * The stored data source changes only when notify is true; startPlayback passes renewSource,
     * so playing a next part feeds playDS to the player but keeps the original source here.
     */
    public void updateDataSource(IDataSource<T> dataSource, IDataSource oldDataSource, boolean notify) {
        if (notify) {
            this.dataSource = dataSource;
        }
    }

    @Override
    public void seekTo(int position) {
        IDataSource<T> dataSource = this.dataSource;
        // Converts a track position into a player position for auditions; e.g. seeking to 90000
        // with an audition starting at 60000 sends 30000 to the player.
        if (dataSource != null && this.bizProvider != null) {
            if (this.bizProvider.isCurrentMusicPlayingAudition()) {
                position -= dataSource.getBizMusicMeta().getAuditionStartPosition();
            }
        }

        // While there is no player or it is still preparing, the target is only stored, and
        // configMediaPlayerState later seeks to it before starting playback.
        if (audioPlayer == null || state == STATE_PREPARING) {
            this.streamPosition = position;
        } else {
            logLocal(TAG, ">>>>LocalPlayback seekTo:" + position + "," + streamPosition + "," + audioPlayer.getCurrentPosition());
            this.streamPosition = position;
            audioPlayer.seekTo(position);
        }
    }

    /**
     * Returns 0 when there is no player or the player throws IllegalStateException.
     */
    public int getAudioSessionId() {
        int audioSessionId = 0;
        try {
            audioSessionId = audioPlayer != null ? audioPlayer.getAudioSessionId() : 0;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return audioSessionId;
    }

    @Override
    public void pause() {
        if (audioPlayer == null) {
            return;
        }
        // A user pause clears playOnFocusGain so a later focus gain will not restart playback.
        pauseInternal(true);
    }

    @Override
    public void resume() {
        resumeInner();
    }

    @Override
    public void start() {
    }

    @Override
    public void stop(boolean notifyListeners, boolean isCompletelyStop) {
        // Clearing the position makes the next start play from the beginning rather than from a
        // stale seek target.
        this.streamPosition = 0;
        // A partial stop keeps a copy of the data source so the same item can be played again,
        // while a complete stop leaves the current reference as it is.
        if (this.dataSource != null && isCompletelyStop == false) {
            this.dataSource = this.dataSource.clone();
        }
        if (audioPlayer != null) {
            resetPlayer();
        }

        playOnFocusGain = false;

        int oldState = state;
        state = 1;
        if (notifyListeners && callback != null && oldState != 1) {
            notifyPlaybackStatus(state);
        }

        abandonAudioFocus();
        unregisterFocusReceiver();
        // A complete stop also resets and releases the player through releaseWifiLock(true), so
        // the next play creates a fresh one.
        releaseWifiLock(isCompletelyStop);
    }

    /**
     * clearPlayOnFocusGain true clears playOnFocusGain, so a later focus gain will not resume. The
     * focus-loss path passes false to keep it. State always ends as 2, but listeners hear only a
     * change.
     */
    public void pauseInternal(boolean clearPlayOnFocusGain) {
        if (clearPlayOnFocusGain) {
            playOnFocusGain = false;
        }
        int oldState = state;
        // Only active states (playing, buffering, preparing) touch the player, the Wi-Fi lock and
        // focus, so pausing an already paused or stopped playback just sets the state.
        if (state == 3 || state == 6 || state == STATE_PREPARING) {
            PlayerLog.logProcedure(TAG, "LocalPlayback.pause pauseMediaPlayer", null);
            pausePlayer();
            releaseWifiLock(false);
            abandonAudioFocus();
        }
        state = 2;
        if (callback != null && oldState != 2) {
            notifyPlaybackStatus(state);
        }
    }

    /**
     * Setting playOnFocusGain before configMediaPlayerState is what makes that call start the
     * player; with no player nothing happens and the flag stays as it was.
     */
    public final void resumeInner() {
        logLocal(TAG, ">>>resumeInner:" + audioPlayer + "," + audioFocusState);
        if (null != audioPlayer) {
            playOnFocusGain = true;
            startPlaybackLocks();
            configMediaPlayerState(true, true);
        }
    }

    @Override
    public void performSetSubErrorCode(long sourceId, int reason, int subCode) {
        if (audioPlayer != null) {
            audioPlayer.setSubErrorCode(subCode);
        }
    }

    @Override
    public void muteTrigger(boolean mute) {
        if (audioPlayer != null) {
            audioPlayer.mute(mute);
        }
    }

    @Override
    public void play(IDataSource<T> dataSource, BizProvider<T> bizProvider) {
        this.bizProvider = bizProvider;
        startPlayback(dataSource, dataSource, true);
    }

    /**
     * Requests focus and registers the receiver before acquiring the lock, so audioFocusState is
     * already updated when configMediaPlayerState reads it.
     */
    public void startPlaybackLocks() {
        requestAudioFocus();
        registerFocusReceiver();
        if (!wifiLock.isHeld()) {
            PlayerLog.logNormal("locktrace", "acquire wifi lock");
            wifiLock.acquire();
        }
    }

    /**
     * Starts the player without any seek or state change; callers set the state themselves after
     * it returns.
     */
    public void restartPlayer() {
        logLocal(TAG, ">>>resumeInnerJust:" + audioPlayer + "," + audioFocusState);
        if (null != audioPlayer ) {
            startPlaybackLocks();
            audioPlayer.start();
        }
    }


    /**
     * Called when the end of a media source has been reached during playback.
     */
    @Override
    public void onCompletion(IAudioPlayer mp) {
        logLocal(TAG, ">>>>onCompletion");
        // Clearing streamPosition stops a leftover seek target from being added to the position
        // reported for the next track.
        streamPosition = 0;
        if (this.callback != null) {
            this.callback.onCompletion();
        }
    }

    /**
     * @return always true to indicate the error was handled.
     */
    @Override
    public boolean onError(IAudioPlayer mp, int what, int extra, int subCode) {
        logLocal(TAG, ">>>onErrorWithSubCode:" + what + "," + extra + "," + subCode);
        // Clearing playOnFocusGain stops a later focus gain from restarting the failed item; this
        // path reads the current data source's id for the callback.
        playOnFocusGain = false;
        if (this.callback != null) {
            this.callback.onError(what, extra, subCode, this.dataSource.getSourceId());
        }
        return true;
    }

    @Override
    public void onPrepared(IAudioPlayer mp) {
        logLocal(TAG, ">>>>onPrepared:" + audioPlayer + "," + state);
        if (audioPlayer == null) {
            return;
        }
        if (this.callback != null) {
            this.callback.onPrepared();
        }
        // Sets the flag so applyPreparedState starts playback when focus is held, or pauses and
        // clears it when focus is none.
        playOnFocusGain = true;
        applyPreparedState();
    }

    public final void applyPreparedState() {
        applyPlayerState(true);
    }

    /**
     * clearPlayOnFocusGain only matters when focus is none and the resulting pause should decide
     * whether a later gain resumes; volume is always restored when focus is gained.
     */
    public final void applyPlayerState(boolean clearPlayOnFocusGain) {
        configMediaPlayerState(clearPlayOnFocusGain, true);
    }

    /**
     * it's here to config the audioManager mediaPlayer and state after preparing or an audio focus change
     */
    public void configMediaPlayerState(boolean clearPlayOnFocusGain, boolean requestFocus) {
        logLocal(TAG, ">>>>configMediaPlayerState00:" + state + "," + audioFocusState + "," + clearPlayOnFocusGain + "," + playOnFocusGain);
        // Without focus, active playback is paused; a stopped or already paused state is left
        // untouched and nothing is notified here.
        if (audioFocusState == FOCUS_STATE_NONE) {
            if (state == 3 || state == 6 || state == STATE_PREPARING) {
                pauseInternal(clearPlayOnFocusGain);
            }
        } else {
            int oldState = state;
            // Ducking lowers volume on every call while focus is ducked, whether or not playback
            // is about to start.
            if (audioFocusState == FOCUS_STATE_DUCK) {
                duckVolume();
            } else {
                if (requestFocus) {
                    restoreVolume();
                }
            }
            if (playOnFocusGain) {
                if (audioPlayer != null && !audioPlayer.isPlaying()) {
                    // A player still preparing cannot start yet; the state becomes STATE_PREPARING
                    // and onPrepared calls back here later.
                    if (audioPlayer.isPreparing()) {
                        logLocal(TAG, ">>>>configMediaPlayerState0:not prepared:" + state);
                        state = STATE_PREPARING;
                    } else if (streamPosition == 0) {  // start from beginning
                        logLocal(TAG, ">>>>configMediaPlayerState:" + streamPosition + "," + audioPlayer.getCurrentPosition() + "," + state);
                        restartPlayer();
                        state = audioPlayer.isBuffering() ? 6 : 3;
                    } else if (streamPosition == -1) {   //pause if -1
                        streamPosition = 0;
                        state = 2;
                    } else {
                        logLocal(TAG, ">>>>configMediaPlayerState2:" + streamPosition + "," + audioPlayer.getCurrentPosition() + "," + state);
                        state = 3;
                        // streamPosition is already a player position, so the player seeks to it
                        // as it is.
                        audioPlayer.seekTo(streamPosition);
                        restartPlayer();
                    }
                }
                // The flag is consumed even when the player was already playing, so one request
                // causes at most one start.
                playOnFocusGain = false;
            }
            // Compares with the state at entry to this branch, so e.g. a move from 2 to 3 after a
            // focus gain is reported once, and ducking alone with no state change reports nothing.
            if (callback != null && oldState != state) {
                notifyPlaybackStatus(state);
            }
        }
    }

    public void duckVolume() {
        audioPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME);
    }

    public void restoreVolume() {
        audioPlayer.setVolume(volume, volume);
    }

    @Override
    public void setPlaySpeed(float speed) {
        logLocal(TAG, ">>>>LocalPlayback setPlaySpeed:" + speed + " " + audioPlayer);
        if (audioPlayer != null) {
            audioPlayer.setPlaySpeed(speed);
        }
    }

    /**
     * originDS is the item shown to listeners and metadata, playDS is what the player actually
     * loads; renewSource false means a continuation of the same item, so metadata is not re-sent
     * and the stored source is kept.
     */
    public void startPlayback(IDataSource<T> originDS, IDataSource<T> playDS, boolean renewSource) {
        if (renewSource) {
            PlayerLog.logNormal(TAG, ">>>>begin play:" + playDS + "," + playDS.getBizMusicMeta().getMusicName() + "," + playDS.getBizMusicMeta().getId() + "," + playDS.getBizMusicMeta().getCurrentBitRate());
        } else {
            PlayerLog.logNormal(TAG, ">>>>bgein play from next part:" + playDS + "," + playDS.getBizMusicMeta().getMusicName() + "," + playDS.getBizMusicMeta().getId() + "," + playDS.getBizMusicMeta().getCurrentBitRate());
        }

        try {
            ensurePlayerCreated();
            final int oldState = state;
            // The previous state is captured before any change so that the status notification
            // below fires only if the state really moved to preparing.
            updateDataSource(originDS, playDS, renewSource);
            requestAudioFocus();
            registerFocusReceiver();
            // Set before prepareAsync so a seekTo arriving meanwhile is stored instead of sent to
            // the unprepared player.
            state = STATE_PREPARING;
            audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            audioPlayer.setDataSource(playDS);
            setPlaySpeed(playService.getPlaySpeed());
            resetMetaInfo(originDS);
            notifyMetadataChanged(originDS, renewSource);
            // Preparation finishes asynchronously in onPrepared, which decides whether to start
            // based on focus.
            audioPlayer.prepareAsync();

            // Starts/continues the WifiLock
            if (!wifiLock.isHeld()) {
                PlayerLog.logNormal("locktrace", "acquire wifi lock");
                wifiLock.acquire();
            }

            if (callback != null && oldState != state) {
                notifyPlaybackStatus(state);
            }
            PlayerLog.logNormal(TAG, "playInner tail");
        } catch (IOException ex) {
            ex.printStackTrace();
            // Data source failures are reported through the same error path as player errors,
            // using the IO error code with extra and subCode 0.
            this.onError(audioPlayer, MediaPlayer.MEDIA_ERROR_IO, 0, 0);
        }
    }

    public final void resetMetaInfo(IDataSource<T> dataSource) {
        if (dataSource != null) {
            if (dataSource.getBizMusicMeta() != null) {
                dataSource.getBizMusicMeta().resetMetaBizInfo();
            }
        }
    }

    @Override
    public void onSeekComplete(IAudioPlayer mp) {
        logLocal(TAG, ">>>>>onSeekComplete");
        // The seek target is done, so getCurrentStreamPosition goes back to the player's live
        // position.
        streamPosition = 0;
        if (this.callback != null) {
            this.callback.onSeekComplete();
        }
    }

    @Override
    public void onTrackChanged(IAudioPlayer player, long curTrack) {
        logLocal(TAG, ">>>>onTrackChanged");
        // A track change clears any pending seek target, which belonged to the previous track.
        streamPosition = 0;
        if (this.callback != null) {
            this.callback.onTrackChanged(curTrack);
        }
    }

    public final void handleAudioFocusChange(int focusChange, boolean ignoreAudioFocus) {
        logLocal(TAG, ">>>onAudioFocusChange: focusChange: " + focusChange + "," + playOnFocusGain + "," + audioPlayer + ",false," + ignoreAudioFocus);

        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                audioFocusState = FOCUS_STATE_GAINED;
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Only the can-duck loss keeps partial focus; a permanent or transient loss sets
                // focus to none, which leads to a pause in configMediaPlayerState.
                boolean canDuck = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
                audioFocusState = canDuck ? FOCUS_STATE_DUCK : FOCUS_STATE_NONE;

                // resume once focus comes back after a transient loss while playing
                if (state == 3 && !canDuck && focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                    playOnFocusGain = true;
                }

                // Permanent and transient losses during playback (including buffering or
                // preparing) send a toast command to the client; ducking does not.
                if ((focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
                        && isPlaying()) {
                    playService.sendMessageToClient(AudioConst.PLAY_COMMAND.AUDIOFOCUS_TOAST, 0, 0, null);
                }
                break;
            default:
                Log.e(TAG, "onAudioFocusChange: Ignoring unsupported focusChange: " + focusChange);
        }

        // With focus gained or ducked and a pending resume, the service is told before the player
        // state is reapplied.
        if (audioFocusState != FOCUS_STATE_NONE) {
            if (playOnFocusGain) {
                playService.onAudioFocusPlay();
            }
        }
        // clearPlayOnFocusGain false keeps playOnFocusGain through the pause, so a later gain can
        // resume.
        applyPlayerState(false);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Always forwards to the handler so focus changes are processed on its looper instead of
        // on the caller's thread.
        handler.sendMessage(handler.obtainMessage(MSG_AUDIO_FOCUS_CHANGE, focusChange, 1));
    }

    @Override
    public String getPlayBufferLogs() {
        return "";
    }

    @Override
    public void onPositionChanged(IAudioPlayer mp, long totalTime, long playPosition) {

        if (callback != null) {
            callback.onPositionChanged(playPosition);
        }
    }

    @Override
    public boolean onInfo(IAudioPlayer player, int what, int extra) {
        // Buffering start moves 3 to 6 and buffering end moves 6 back to 3; both are skipped when
        // no callback is set, so the state then stays unchanged. Returning true marks the info as
        // handled.
        int cachedState = state;
        if (this.callback != null) {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                logLocal(TAG, ">>>>onInfo MEDIA_INFO_BUFFERING_START:" + cachedState);
                if (cachedState == 3) {
                    state = 6;
                    notifyPlaybackStatus(state);
                }
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                logLocal(TAG, ">>>>onInfo MEDIA_INFO_BUFFERING_END:" + cachedState);
                if (cachedState == 6) {
                    state = 3;
                    notifyPlaybackStatus(state);
                }
            }
        }
        return true;
    }

    /**
     * Requires a non-null callback; every caller checks it first.
     */
    public final void notifyPlaybackStatus(int state) {
        callback.onPlaybackStatusChanged(state);
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public void onBlocked(int id, int index, int blockTime) {
        if (callback != null) {
            callback.onBlock(id, index, blockTime);
        }
    }

    public void notifyMetadataChanged(IDataSource<T> dataSource, boolean renewSource) {
        if (this.callback != null && renewSource) {
            this.callback.onMetadataChanged(dataSource.getBizMusicMeta());
        }
    }

    /**
     * alsoReleasePlayer true also resets and releases the player, so the next startPlayback creates
     * a new one through ensurePlayerCreated.
     */
    public final void releaseWifiLock(boolean alsoReleasePlayer) {
        // The flag also resets and releases the player, so a complete stop drops the player in the
        // same step as the lock.
        if (alsoReleasePlayer && audioPlayer != null) {
            resetPlayer();
            releasePlayer();
        }

        // Give up Wifi lock if we were using it.
        if (wifiLock.isHeld()) {
            // A failing release is caught and printed so that pause and stop still go on to finish
            // their remaining steps.
            try {

                PlayerLog.logNormal("locktrace", "release wifi lock");
                wifiLock.release();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The flag is cleared even when unregistering throws IllegalArgumentException, so the next
     * register call registers again.
     */
    public final void unregisterFocusReceiver() {
        if (receiverRegistered == true) {
            try {
                playService.context().unregisterReceiver(this.focusReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            receiverRegistered = false;
        }
    }

    /**
     * a broadcast receiver to handle playService audiofocus
     */
    public final BroadcastReceiver focusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives 0, which matches no handled focus case, so
            // handleAudioFocusChange only logs it and then reapplies the current state.
            int focusChange = intent.getIntExtra("focusChange", 0);
            handler.sendMessage(handler.obtainMessage(MSG_AUDIO_FOCUS_CHANGE, focusChange, 0));
        }
    };

    public static final int ERROR_CODE_MISC = 111;

    /**
     * Requests audio focus, unless focus is ducked and the request is not forced.
     */
    public final void requestAudioFocus() {
        // Example: with forceFocusRequest false and focus ducked, nothing is requested and the
        // state stays ducked; in every other case focus is requested.
        if (forceFocusRequest || audioFocusState != FOCUS_STATE_DUCK) {
            try {
                if (audioManager != null) {
                    audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                }
            } catch (Exception ignore) {
            }
            // Marked as gained whether or not the request was granted, and also when audioManager
            // is null or the request throws.
            audioFocusState = FOCUS_STATE_GAINED;
        }
    }

    public final void ensurePlayerCreated() {

        // A new player is set up with this object as its callback and the stored volume; an
        // existing player is only reset so it can take a new data source.
        if (audioPlayer == null) {
            audioPlayer = new NCMAudioPlayer(playService.context().getApplicationContext());
            audioPlayer.setBlockDetectThreshold(5000);
            audioPlayer.setAudioCallback(this);
            audioPlayer.setPositionNotification(1000);
            audioPlayer.setVolume(volume);
        } else {
            rewindPlayer();
        }
    }

    public final static float DUCK_DB_HIGH = -20f;
    public final static float DUCK_DB_MID = -24f;
    public final static float DUCK_DB_LOW = -12f;

    public final static float GAIN_DB_HIGH = 24f;

    /**
     * Values stored in audioFocusState; DUCK sits between NONE and GAINED.
     */
    public static final int FOCUS_STATE_NONE = 0;
    public static final int FOCUS_STATE_DUCK = 1;
    public static final int FOCUS_STATE_GAINED = 2;

    /**
     * The tag joins the class name with this object's hash code so log lines from different
     * instances can be told apart.
     */
    public final void logLocal(String className, String info) {
        StringBuffer sb = new StringBuffer();
        sb.append(className).append(":").append(hashCode());
        PlayerLog.logNormal(sb.toString(), info);
    }

}
