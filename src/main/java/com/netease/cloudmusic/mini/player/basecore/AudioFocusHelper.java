/*
 * Requests and abandons system audio focus through AudioManager, and with each call broadcasts an
 * app-level intent so other components learn of the change. requestFocus records that focus was
 * taken and its duration hint, and abandonFocus reads both, so it only acts after a request and
 * only broadcasts for transient hints. Neither method reports the result AudioManager returned.
 */
package com.netease.cloudmusic.mini.player.basecore;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

public class AudioFocusHelper {
    public static final String ACTION_AUDIO_FOCUS = "audioFocus";
    public static final String EXTRA_FOCUS_CHANGE = "focusChange";
    public static final String ACTION_UN_AUDIO_FOCUS = "unAudioFocus";


    /**
     * Set by requestFocus and cleared by abandonFocus, so a second abandon without a new request
     * does nothing.
     */
    public boolean focusRequested;

    public Context context;
    public AudioManager audioManager;
    public int focusType;

    public AudioFocusHelper(Context appContext) {
        audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        context = appContext;
    }

    /**
     * Always answers 1, whatever requestAudioFocus granted.
     */
    public int requestFocus(AudioManager.OnAudioFocusChangeListener listener, int streamType, int durationHint) {
        focusRequested = true;
        focusType = durationHint;
        audioManager.requestAudioFocus(listener, streamType, durationHint);
        int type;
        // The hint maps to the values of AudioManager's AUDIOFOCUS_LOSS (-1),
        // AUDIOFOCUS_LOSS_TRANSIENT (-2) and AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK (-3), so a
        // GAIN_TRANSIENT request broadcasts focusChange -2. Any other hint sends nothing.
        switch (durationHint) {
            case AudioManager.AUDIOFOCUS_GAIN:
                type = -1;
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
                type = -2;
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                type = -3;
                break;
            default:
                return 1;
        }
        Intent intent = new Intent(ACTION_AUDIO_FOCUS);
        intent.putExtra(EXTRA_FOCUS_CHANGE, type);
        context.sendBroadcast(intent);
        return 1;
    }

    public int abandonFocus(AudioManager.OnAudioFocusChangeListener listener) {
        if (false == focusRequested) {
            //未申请过焦点时不重复释放，避免多次发送 unAudioFocus
            return 0;
        }
        focusRequested = false;

        audioManager.abandonAudioFocus(listener);
        int focus = 0;
        // Only transient hints broadcast on release, with focusChange 1; after a plain
        // AUDIOFOCUS_GAIN request nothing is sent.
        switch (focusType) {
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                focus = 1;
                break;
        }
        if (focus != 0) {
            Intent intent = new Intent(ACTION_UN_AUDIO_FOCUS);
            intent.putExtra(EXTRA_FOCUS_CHANGE, focus);
            context.sendBroadcast(intent);
        }
        return 1;
    }
}
