/*
 * An immutable set of parameters passed when a player manager is created or updated: the play
 * service, content to play, play type and mode, start position, seek target and several flags.
 * Values are gathered on the nested Builder, then copied once into final-by-convention fields when
 * build is called. The class has getters only, so a built bundle never changes even if the builder
 * is reused. Managers read the service in their constructor and compare the play type when
 * switching managers.
 */
package com.netease.cloudmusic.mini.player.playermanager.base;

import com.netease.cloudmusic.mini.player.playermanager.PlayExtraInfo;
import com.netease.cloudmusic.mini.player.service.IPlayService;

import java.io.Serializable;

/**
 * No setters exist, so each change in parameters needs a new bundle built from a Builder.
 */
public class PlayerListManagerParamsBundle {
    private IPlayService service;
    /**
     * Opaque payload for the subclass list to interpret, and it may be null.
     */
    private Serializable content;
    private boolean fromPlayAll;
    private int lastPlayType;
    private PlayExtraInfo currentPlayExtraInfo;
    private boolean needHistoryCache;
    /**
     * Compared by onSwitchPlayerManager with the current manager's type to decide whether the
     * receiver stays registered.
     */
    private int playType;
    private int playMode;
    private int position;
    private boolean fromNewPlaySource;
    /**
     * Set through the builder's setTargetSeek, whose name differs from this field.
     */
    private int targetToSeek;

    /**
     * Copies every builder field. Fields the caller never set keep Java defaults: null for
     * objects, 0 for ints and false for booleans.
     */
    public PlayerListManagerParamsBundle(PlayerListManagerParamsBundle.Builder builder) {
        this.service = builder.service;
        this.content = builder.content;
        this.fromPlayAll = builder.fromPlayAll;
        this.lastPlayType = builder.lastPlayType;
        this.currentPlayExtraInfo = builder.currentPlayExtraInfo;
        this.needHistoryCache = builder.needHistoryCache;
        this.playMode = builder.playMode;
        this.playType = builder.playType;
        this.position = builder.position;
        this.fromNewPlaySource = builder.fromNewPlaySource;
        this.targetToSeek = builder.targetToSeek;
    }

    public Serializable getContent() {
        return this.content;
    }

    public PlayExtraInfo getCurrentPlayExtraInfo() {
        return this.currentPlayExtraInfo;
    }

    public int getLastPlayType() {
        return this.lastPlayType;
    }

    public int getPlayMode() {
        return this.playMode;
    }

    public int getPlayType() {
        return this.playType;
    }

    public int getPosition() {
        return this.position;
    }

    /**
     * The service is not checked for null here, and managers store whatever the builder received.
     */
    public IPlayService getService() {
        return this.service;
    }

    public int getTargetToSeek() {
        return this.targetToSeek;
    }

    public boolean isFromNewPlaySource() {
        return this.fromNewPlaySource;
    }

    public boolean isFromPlayAll() {
        return this.fromPlayAll;
    }

    public boolean isNeedHistoryCache() {
        return this.needHistoryCache;
    }

    /**
     * Each setter returns the same builder so calls can be chained. The last value set for a field
     * wins.
     */
    public static final class Builder {
        private IPlayService service;
        private Serializable content;
        private PlayExtraInfo currentPlayExtraInfo;
        private int playType;
        private int playMode;
        private int position;
        private int targetToSeek;
        private int lastPlayType;
        private boolean fromPlayAll;
        private boolean needHistoryCache;
        private boolean fromNewPlaySource;

        public PlayerListManagerParamsBundle.Builder setContent(Serializable content) {
            this.content = content;
            return this;
        }

        public PlayerListManagerParamsBundle.Builder setService(IPlayService service) {
            this.service = service;
            return this;
        }

        /**
         * Stores into currentPlayExtraInfo, which is read back through getCurrentPlayExtraInfo.
         */
        public PlayerListManagerParamsBundle.Builder setPlayExtraInfo(PlayExtraInfo extra) {
            this.currentPlayExtraInfo = extra;
            return this;
        }

        public PlayerListManagerParamsBundle.Builder setLastPlayType(int lastPlayType) {
            this.lastPlayType = lastPlayType;
            return this;
        }

        public PlayerListManagerParamsBundle.Builder setNeedHistoryCache(boolean needHistoryCache) {
            this.needHistoryCache = needHistoryCache;
            return this;
        }

        public PlayerListManagerParamsBundle.Builder setPlayMode(int playMode) {
            this.playMode = playMode;
            return this;
        }

        public PlayerListManagerParamsBundle.Builder setPlayType(int playType) {
            this.playType = playType;
            return this;
        }

        public PlayerListManagerParamsBundle.Builder setPosition(int position) {
            this.position = position;
            return this;
        }

        public PlayerListManagerParamsBundle.Builder setTargetSeek(int targetToSeek) {
            this.targetToSeek = targetToSeek;
            return this;
        }

        public PlayerListManagerParamsBundle.Builder setFromPlayAll(boolean fromPlayAll) {
            this.fromPlayAll = fromPlayAll;
            return this;
        }

        public PlayerListManagerParamsBundle.Builder setFromNewPlaySource(boolean fromNewPlaySource) {
            this.fromNewPlaySource = fromNewPlaySource;
            return this;
        }

        /**
         * Each call makes a new bundle from the current builder state. Later setter calls do not
         * change bundles that were already built.
         */
        public PlayerListManagerParamsBundle build() {
            return new PlayerListManagerParamsBundle(this);
        }
    }
}
