/*
 * The base for sources that hand the player a finished file. Subclasses implement prepareFile and
 * clone, while the base serves the MusicInfo as both meta and id and keeps a map of extra info for
 * each instance. withExtraInfoOf carries that map into a clone, which starts with the same
 * entries, but later writes on either stay separate. A failure to get the song surfaces as
 * SourceException, an IOException that carries the error code.
 */
package com.netease.cloudmusic.mini.player.datasource;

import com.netease.cloudmusic.mini.player.meta.BizMusicMeta;
import com.netease.cloudmusic.mini.player.meta.MusicInfo;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A song whose bytes the source gathers into a file before the player opens it.
 */
public abstract class ComplexBaseDataSource implements IDataSource<MusicInfo> {

    public static class ComplexDataSourceConfig {
        public int loadType;
    }

    /**
     * The song can't be had; {@link #code} is the source's error code, e.g. a trial limit.
     */
    public static class SourceException extends IOException {
        public final int code;

        public SourceException(String message, int code) {
            super(message);
            this.code = code;
        }
    }

    protected final MusicInfo musicInfo;
    protected final ComplexDataSourceConfig config;
    private final Map<String, Object> extraInfo = new HashMap<>();

    protected ComplexBaseDataSource(MusicInfo musicInfo, ComplexDataSourceConfig config) {
        this.musicInfo = musicInfo;
        this.config = config;
    }

    /**
     * Blocks until the song's bytes are at hand.
     *
     * @return the file to play
     */
    public abstract File prepareFile() throws SourceException;

    @Override
    public abstract ComplexBaseDataSource clone();

    @Override
    public BizMusicMeta<MusicInfo> getBizMusicMeta() {
        return musicInfo;
    }

    @Override
    public String getSourceId() {
        return musicInfo.getId();
    }

    @Override
    public Object getExtraInfo(String key) {
        return extraInfo.get(key);
    }

    @Override
    public void setExtraInfo(String key, Object value) {
        extraInfo.put(key, value);
    }

    /**
     * Copies this source's entries into source's map and returns source for chaining. The cast
     * reaches another instance's private field, which Java allows within the class.
     */
    protected final <S extends ComplexBaseDataSource> S withExtraInfoOf(S source) {
        ((ComplexBaseDataSource) source).extraInfo.putAll(extraInfo);
        return source;
    }
}
