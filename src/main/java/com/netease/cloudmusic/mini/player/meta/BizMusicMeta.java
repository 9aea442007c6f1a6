/*
 * Adapts any business object to what the player reads of an item: id, name, bit rate, audio level,
 * loudness gain and peak, and audition bounds. Subclasses supply every value. The base adds only a
 * reset of the measured values and a statistics id that defaults to getId.
 */
package com.netease.cloudmusic.mini.player.meta;

import java.io.Serializable;

/**
 * What the player needs to know of a playable item, whatever the business object behind it.
 * Crosses processes by Java serialization.
 *
 * @param <T> the business object, returned by {@link #getOuterData()}
 */
public abstract class BizMusicMeta<T> implements Serializable {

    public BizMusicMeta() {
    }

    public abstract T getOuterData();

    public abstract String getId();

    public abstract String getMusicName();

    public abstract int getCurrentBitRate();

    public abstract long getCloudSongUserId();

    public abstract String getCurrentAudioLevel();

    public abstract void setCurrentAudioLevel(String audioLevel);

    public abstract long getFilterMusicId();

    public abstract int getFlag();

    public abstract float getGain();

    public abstract void setGain(float gain);

    public abstract float getPeak();

    public abstract void setPeak(float peak);

    public abstract int getAuditionStartPosition();

    public abstract void setAuditionStartPosition(int auditionStartPosition);

    public abstract void setAuditionEndPosition(int auditionEndPosition);

    /**
     * Clears what the last play measured of this item (loudness and audio level) before it plays
     * again.
     */
    public void resetMetaBizInfo() {
        // Zero gain and peak and a null level are the cleared values. They go through the
        // subclass's own setters, so whatever those setters do with them applies.
        setGain(0F);
        setPeak(0F);
        setCurrentAudioLevel(null);
    }

    /**
     * The id the play statistics are kept under.
     */
    public String getRealMusicId() {
        // NCMAudioPlayer keys its played-time totals by this value, so overriding it changes which
        // entry getPlayedTime reads and adds to.
        return getId();
    }
}
