/*
 * Describes one playable item for the player: its metadata, whether its bytes come from the
 * network or the disk cache, a string-keyed bag of extra values, and a copy that keeps those
 * values.
 */
package com.netease.cloudmusic.mini.player.datasource;

import com.netease.cloudmusic.mini.player.meta.BizMusicMeta;

/**
 * One playable item and where its bytes come from.
 *
 * @param <T> the music it plays
 */
public interface IDataSource<T> extends Cloneable {

    enum DataSourceType {
        /** fetched from the network for this play */
        HTTP,
        /** already whole in the disk cache */
        CACHE
    }

    BizMusicMeta<T> getBizMusicMeta();

    DataSourceType getDataSourceType();

    /**
     * Values are stored as plain Object, so callers cast what they read back.
     */
    Object getExtraInfo(String key);

    void setExtraInfo(String key, Object value);

    /**
     * The id of the music, as the client hears it in errors.
     */
    String getSourceId();

    /**
     * A fresh source for the same music, keeping the extra info.
     */
    IDataSource<T> clone();
}
