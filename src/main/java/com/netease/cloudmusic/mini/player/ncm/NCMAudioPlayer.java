/*
 * Plays one song at a time through a single android.media.MediaPlayer behind the IAudioPlayer
 * contract. prepareAsync hands file gathering to a pool thread, then posts back to the handler to
 * give MediaPlayer the path. A generation counter lets reset and release discard results that
 * arrive late. The MediaPlayer listeners, a repeating position ticker and a per-song played-time
 * clock all report through the one callback. Volume, mute and speed are held in fields and pushed
 * to MediaPlayer when they change or when playback starts.
 */
package com.netease.cloudmusic.mini.player.ncm;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import com.netease.cloudmusic.mini.player.core.IAudioPlayer;
import com.netease.cloudmusic.mini.player.core.IAudioPlayerCallback;
import com.netease.cloudmusic.mini.player.datasource.ComplexBaseDataSource;
import com.netease.cloudmusic.mini.player.datasource.IDataSource;
import com.netease.cloudmusic.mini.player.util.MiniMusicThreadPool;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio engine over android.media.MediaPlayer. prepareAsync first has the data source gather
 * the song into a file, off this thread, then prepares the MediaPlayer on it. Every callback runs
 * on the looper of the thread that created the player.
 */
public class NCMAudioPlayer implements IAudioPlayer {

    /**
     * MediaPlayer delivers its events on the looper of the thread that created it, which is the
     * same looper this handler uses, so listeners, ticks and the post from prepareAsync share one
     * thread.
     */
    private final Handler handler;
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private IAudioPlayerCallback callback;
    private IDataSource dataSource;
    /**
     * It is true from prepareAsync until onPrepared, an error, reset or release, and it is
     * volatile so isPreparing sees it from any thread.
     */
    private volatile boolean preparing;
    /**
     * Only the prepared listener sets this, and reset and release clear it; start and seekTo do
     * nothing while it is false.
     */
    private boolean prepared;
    /** Bumped by reset and release, so that a file gathered for an earlier source is dropped. */
    private int generation;
    private int positionIntervalMs = 1000;
    /**
     * A stall counts as a block only if it lasts longer than this. The default of
     * Integer.MAX_VALUE means no stall shorter than about 24.8 days is reported until
     * setBlockDetectThreshold is called.
     */
    private int blockThresholdMs = Integer.MAX_VALUE;
    /**
     * Holds the uptime at the last BUFFERING_START, or 0 when not buffering.
     */
    private long bufferingSince;
    /**
     * The count is passed to onBlocked before it is incremented, so the first block reports 0.
     */
    private int blockCount;
    /**
     * The requested level survives muting: applyVolume sends 0 while muted and this value again
     * once unmuted.
     */
    private float volume = 1.0f;
    private boolean muted;
    private float speed = 1.0f;
    private int subErrorCode;
    /**
     * Holds each song's finished play time in ms, keyed by getRealMusicId. The stretch running
     * since playingSince is added only when read or when stopClock folds it in.
     */
    private final Map<String, Long> playedMs = new HashMap<>();
    /**
     * Holds the uptime when the current playing stretch began, or -1 while the clock is stopped.
     */
    private long playingSince = -1;

    /**
     * Reposts itself on every run, even when paused or unprepared, but reports only while playing.
     * The chain ends only through the removeCallbacks in start and stopClock.
     */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (prepared && mediaPlayer.isPlaying() && callback != null) {
                callback.onPositionChanged(NCMAudioPlayer.this, mediaPlayer.getDuration(), mediaPlayer.getCurrentPosition());
            }
            handler.postDelayed(this, positionIntervalMs);
        }
    };

    public NCMAudioPlayer(Context appContext) {
        // Keeps the CPU awake while the song plays with the screen off.
        mediaPlayer.setWakeMode(appContext, PowerManager.PARTIAL_WAKE_LOCK);
        Looper looper = Looper.myLooper();
        // A thread without a looper, such as a pool thread, falls back to the main looper.
        this.handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        mediaPlayer.setOnPreparedListener(mp -> {
            preparing = false;
            prepared = true;
            if (callback != null) {
                callback.onPrepared(this);
            }
        });
        mediaPlayer.setOnCompletionListener(mp -> {
            stopClock();
            if (callback != null) {
                callback.onCompletion(this);
            }
        });
        // Returning true tells MediaPlayer the error is handled, so it skips the completion
        // listener. With no callback it always returns true; otherwise the callback decides. The
        // subErrorCode passed is whatever setSubErrorCode last stored.
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            preparing = false;
            stopClock();
            return callback == null || callback.onError(this, what, extra, subErrorCode);
        });
        mediaPlayer.setOnSeekCompleteListener(mp -> {
            if (callback != null) {
                callback.onSeekComplete(this);
            }
        });
        mediaPlayer.setOnInfoListener((mp, what, extra) -> {
            // A stall is timed from BUFFERING_START to BUFFERING_END. For example, a start at
            // 10000 and an end at 13500 give 3500 ms, reported only if above blockThresholdMs. An
            // END with no START seen leaves bufferingSince at 0 and is ignored.
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                bufferingSince = SystemClock.uptimeMillis();
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END && bufferingSince > 0) {
                long stalled = SystemClock.uptimeMillis() - bufferingSince;
                bufferingSince = 0;
                if (stalled > blockThresholdMs && callback != null) {
                    callback.onBlocked(0, blockCount++, (int) stalled);
                }
            }
            return callback == null || callback.onInfo(this, what, extra);
        });
    }

    @Override
    public void setBlockDetectThreshold(int blockMs) {
        blockThresholdMs = blockMs;
    }

    @Override
    public void setAudioCallback(IAudioPlayerCallback callback) {
        this.callback = callback;
    }

    @Override
    public void setPositionNotification(int intervalMs) {
        positionIntervalMs = intervalMs;
    }

    @Override
    public void setAudioStreamType(int streamType) {
        mediaPlayer.setAudioStreamType(streamType);
    }

    @Override
    public void setVolume(float volume) {
        this.volume = volume;
        applyVolume();
    }

    /**
     * Goes straight to MediaPlayer without touching volume or muted, so a later one-argument
     * setVolume, mute or resetVolume replaces these channel levels with the stored level.
     */
    @Override
    public void setVolume(float left, float right) {
        mediaPlayer.setVolume(left, right);
    }

    @Override
    public void resetVolume() {
        applyVolume();
    }

    @Override
    public void mute(boolean mute) {
        muted = mute;
        applyVolume();
    }

    private void applyVolume() {
        float applied = muted ? 0F : volume;
        mediaPlayer.setVolume(applied, applied);
    }

    /**
     * Takes effect when playback starts; a MediaPlayer given a speed starts playing.
     */
    @Override
    public void setPlaySpeed(float speed) {
        this.speed = speed;
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(speed));
        }
    }

    @Override
    public void setDataSource(IDataSource dataSource) throws IOException {
        // Only a ComplexBaseDataSource can yield the file that prepareAsync casts to. Any other
        // type, and null, fails here with an IOException.
        if (!(dataSource instanceof ComplexBaseDataSource)) {
            throw new IOException("unsupported data source " + dataSource);
        }
        this.dataSource = dataSource;
    }

    @Override
    public void prepareAsync() {
        // The source and generation are captured now, so the pool thread's result belongs to this
        // call even if setDataSource or reset comes before it finishes.
        final ComplexBaseDataSource source = (ComplexBaseDataSource) dataSource;
        final int started = generation;
        preparing = true;
        MiniMusicThreadPool.executeTask(() -> {
            File file = null;
            ComplexBaseDataSource.SourceException failure = null;
            try {
                file = source.prepareFile();
            } catch (ComplexBaseDataSource.SourceException e) {
                failure = e;
            }
            // The outcome leaves the try block in effectively final copies, the only kind of local
            // a Java lambda may capture.
            final File ready = file;
            final ComplexBaseDataSource.SourceException failed = failure;
            handler.post(() -> {
                // If a reset or release has happened since this call, the file belongs to an
                // earlier source and is dropped with no callback. For example, started is 3 and a
                // reset makes generation 4. That reset has already cleared preparing.
                if (started != generation) {
                    return;
                }
                if (failed != null) {
                    preparing = false;
                    if (callback != null) {
                        // A data source failure is reported as MEDIA_ERROR_UNKNOWN, with the
                        // source's own code as extra.
                        callback.onError(this, MediaPlayer.MEDIA_ERROR_UNKNOWN, failed.code, subErrorCode);
                    }
                    return;
                }
                // Success now waits for the prepared or error listener. Any exception from these
                // two calls, including an IllegalStateException from a wrong MediaPlayer state, is
                // reported as MEDIA_ERROR_IO with extra 0.
                try {
                    mediaPlayer.setDataSource(ready.getPath());
                    mediaPlayer.prepareAsync();
                } catch (IOException | RuntimeException e) {
                    preparing = false;
                    if (callback != null) {
                        callback.onError(this, MediaPlayer.MEDIA_ERROR_IO, 0, subErrorCode);
                    }
                }
            });
        });
    }

    @Override
    public void start() {
        // Before onPrepared this returns at once, so a start during preparation is dropped, not
        // queued.
        if (!prepared) {
            return;
        }
        if (speed != 1.0F) {
            mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(speed));
        }
        mediaPlayer.start();
        // Only a stopped clock is restarted, so a second start while playing keeps the running
        // stretch.
        if (playingSince < 0) {
            playingSince = SystemClock.uptimeMillis();
        }
        // Removing first keeps a single ticker chain however often start is called.
        handler.removeCallbacks(positionTicker);
        handler.post(positionTicker);
    }

    @Override
    public void pause() {
        if (prepared) {
            mediaPlayer.pause();
        }
        // The clock stops even when not prepared, which folds any running stretch into playedMs.
        stopClock();
    }

    @Override
    public void reset() {
        // Bumping generation makes any pending post from prepareAsync drop out. dataSource is
        // kept, so a prepareAsync without a new setDataSource prepares the same source again.
        generation++;
        stopClock();
        preparing = false;
        prepared = false;
        mediaPlayer.reset();
    }

    @Override
    public void release() {
        // Follows the same steps as reset, but a released MediaPlayer cannot be used again, and
        // mediaPlayer is final, so this object cannot play afterwards.
        generation++;
        stopClock();
        preparing = false;
        prepared = false;
        mediaPlayer.release();
    }

    @Override
    public void seekTo(int position) {
        if (prepared) {
            mediaPlayer.seekTo(position);
        }
    }

    @Override
    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    @Override
    public boolean isPreparing() {
        return preparing;
    }

    @Override
    public boolean isBuffering() {
        return bufferingSince > 0;
    }

    @Override
    public int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public int getAudioSessionId() {
        return mediaPlayer.getAudioSessionId();
    }

    @Override
    public int getPlayedTime(String id) {
        // Adds the stored total to the running stretch, counting the stretch only for the current
        // source's id. For example, 40000 stored plus 5000 since playingSince gives 45000 for the
        // current song, while any other id gets its stored total, or 0 if it has none. A null id
        // gives 0.
        Long played = playedMs.get(id);
        long running = playingSince >= 0 && id != null && id.equals(currentId()) ? SystemClock.uptimeMillis() - playingSince : 0;
        return (int) ((played == null ? 0 : played) + running);
    }

    @Override
    public int getPlayedTimeWithSpeed(String id) {
        // The current speed scales the whole total; for example, 60000 ms at speed 1.5 gives
        // 90000.
        return (int) (getPlayedTime(id) * speed);
    }

    @Override
    public void setSubErrorCode(int subCode) {
        subErrorCode = subCode;
    }

    private String currentId() {
        // Gives null when there is no source; otherwise the meta's getRealMusicId, which is the
        // playedMs key.
        return dataSource == null ? null : dataSource.getBizMusicMeta().getRealMusicId();
    }

    /** Stops the position ticks and adds the time just played to the song's total. */
    private void stopClock() {
        // With the clock already stopped this only removes the ticker. For example, a start at
        // 100000 and a stop at 130000 add 30000 to the song's entry.
        handler.removeCallbacks(positionTicker);
        String id = currentId();
        if (playingSince >= 0 && id != null) {
            Long played = playedMs.get(id);
            playedMs.put(id, (played == null ? 0 : played) + SystemClock.uptimeMillis() - playingSince);
        }
        playingSince = -1;
    }
}
