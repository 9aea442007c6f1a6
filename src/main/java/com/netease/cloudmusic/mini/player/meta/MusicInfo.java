/*
 * Holds one song's data: identity, name, artists, album, duration, audition window, fee, like and
 * play flags, and a SongUrlInfo for its playback URL. Identity is the id alone, because equals and
 * hashCode compare only id. Two instances with different names or URLs but the same id therefore
 * count as one song in sets and maps. Reading singer names and replacing the artist list are both
 * synchronized on the instance, so they exclude each other. In this class the level, gain, peak,
 * cloud-user and filter overrides return fixed values and their setters keep nothing, so
 * getCurrentBitRate always works from a null level.
 */
package com.netease.cloudmusic.mini.player.meta;

import android.text.TextUtils;

import com.netease.cloudmusic.mini.player.meta.album.Album;
import com.netease.cloudmusic.mini.player.meta.artist.Artist;
import com.netease.cloudmusic.mini.player.meta.artist.IArtist;
import com.netease.cloudmusic.mini.player.meta.freetrail.FreeTrialPrivilege;
import com.netease.cloudmusic.mini.player.meta.virtual.SimpleArtist;
import com.netease.cloudmusic.mini.player.meta.virtual.SimpleMusicInfo;
import com.netease.cloudmusic.mini.player.utils.AudioLevelConvertUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * 音乐实体，包含播放所需的资源信息
 */
public class MusicInfo extends BizMusicMeta<MusicInfo> implements Serializable{
    // 不可播放的
    public static final int FILESTATUS_DOWNLOAD = 0;
    // 本地音乐
    public static final int FILESTATUS_LOCAL = 1;
    // 手机缓存（下载的包月的）
    public static final int FILESTATUS_CACHE = 2;
    // 云盘
    public static final int FILESTATUS_CLOUD = 3;
    // 可播放的
    public static final int FILESTATUS_ONLINE = 4;
    // 歌曲名称
    protected String musicName;
    // 歌曲ID
    private String id;
    /**
     * 歌曲时间长度,单位毫秒
     */
    private int duration;
    /**
     * 播放概要的时间长度
     */
    private int qeDuration;
    /**
     * 歌曲url信息
     */
    private SongUrlInfo su = new SongUrlInfo();
    /**
     * 当前缓存文件大小
     */
    private long currentfilesize;
    /**
     * 当前文件的MD5值
     */
    private String currentMd5;
    /**
     * 当前文件的码率
     */
    private int currentBitRate;
    /**
     * 试听起点
     */
    private int auditionStartPosition;
    /**
     * 试听终点
     */
    private int auditionEndPosition;
    /**
     *  专辑
     */
    protected Album album;
    /*
     * 歌手
     */
    protected List<IArtist> artists = new ArrayList<>(1);
    /*
     * musicInfo的专辑封面图片url
     */
    private String coverImgUrl;
    /**
     * VIP 播放标识
     */
    private boolean vipPlayFlag;
    /**
     * 当前音乐是否喜欢
     */
    private boolean liked;
    /**
     * 单曲最大播放码率
     */
    private int playMaxBr;
    /**
     * 标识当前音乐是否可播放
     */
    private  boolean playFlag;
    /**
     * 来源日志
     */
    private String refer;
    /**
     * 扩展信息
     */
    private String extraInfo;
    /**
     * 免费试听特权信息
     */
    private FreeTrialPrivilege freeTrialPrivilege;
    /**
     * 收费标识
     */
    private int fee;
    /**
     * 收费话术展示用标识
     */
    private boolean errorSingleMusicLimit = false;

    /**
     * Both objects must be of the exact same class, because getClass is compared rather than
     * instanceof, and their ids must match. A subclass instance is not equal to a plain MusicInfo
     * with the same id, and two instances whose ids are both null are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MusicInfo musicInfo = (MusicInfo) o;
        return Objects.equals(id, musicInfo.id);
    }

    /**
     * Returns this same instance as the wrapped data, so no copy is made.
     */
    @Override
    public MusicInfo getOuterData() {
        return this;
    }

    public Album getAlbum() {
        return album;
    }

    public int getAuditionEndPosition() {
        return auditionEndPosition;
    }

    public int getAuditionStartPosition() {
        return auditionStartPosition;
    }

    public String getCoverImgUrl() {
        return coverImgUrl;
    }

    /**
     * The stored currentBitRate is not returned directly. It goes to AudioLevelConvertUtils
     * together with getCurrentAudioLevel(), which is null in this class.
     */
    public int getCurrentBitRate() {
        return AudioLevelConvertUtils.INSTANCE.convertLevelToBitrate(getCurrentAudioLevel(), this.currentBitRate);
    }

    public String getCurrentMd5() {
        return currentMd5;
    }

    public long getCurrentfilesize() {
        return currentfilesize;
    }

    public int getDuration() {
        return duration;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public int getFee() {
        return fee;
    }

    public FreeTrialPrivilege getFreeTrialPrivilege() {
        return freeTrialPrivilege;
    }

    public String getId() {
        return id;
    }

    public String getMusicName() {
        return musicName;
    }

    public int getPlayMaxBr() {
        return playMaxBr;
    }

    public int getQeDuration() {
        return qeDuration;
    }

    public String getRefer() {
        return refer;
    }

    /**
     * 转换为 SimpleArtist 列表
     */
    public List<SimpleArtist> getSimpleArtists() {
        // Builds a fresh list on each call, copying only the id and name of each artist in list
        // order. A null artist list gives an empty list, never null.
        ArrayList<SimpleArtist> results = new ArrayList<>();
        if ( artists == null)
            return results;

        for (IArtist artist : artists) {
            SimpleArtist simpleArtist = new SimpleArtist();
            simpleArtist.setId(artist.getId());
            simpleArtist.setName(artist.getName());
            results.add(simpleArtist);
        }
        return results;
    }

    /**
     * getSingerName
     */
    public String getSingerName() {
        // Gives the same result as the one-argument form.
        return getSingerName(true);
    }

    /**
     * getSingerName
     * @param needCache 未使用
     */
    public synchronized String getSingerName(boolean needCache) {
            // Joins all artist names through Artist.getMultiArtistNames. If that yields null or an
            // empty string, TextUtils.isEmpty catches it and the fixed text "未知歌手" is returned, so
            // this method never returns null or empty. It holds the same lock as
            // setArtistsForIArtistList, so the list cannot be swapped mid-read.
            String name = Artist.getMultiArtistNames(artists);
        if (!TextUtils.isEmpty(name)) {
            return name;
            } else {
            return "未知歌手";
        }
    }

    /**
     * Non-null unless setSu(null) was called, since the field starts as a new SongUrlInfo.
     */
    public SongUrlInfo getSu() {
        return su;
    }

    @Override
    public int hashCode() {
        // Hashes id alone, which keeps it consistent with equals; a null id hashes to 0.
        return Objects.hashCode(id);
    }

    public boolean isErrorSingleMusicLimit() {
        return errorSingleMusicLimit;
    }

    public boolean isLiked() {
        return liked;
    }

    public boolean isPlayFlag() {
        return playFlag;
    }

    public boolean isVipPlayFlag() {
        return vipPlayFlag;
    }

    public void setAlbum(Album album) {
        this.album = album;
    }

    public void setCoverImgUrl(String coverImgUrl) {
        this.coverImgUrl = coverImgUrl;
    }

    public void setCurrentMd5(String currentMd5) {
        this.currentMd5 = currentMd5;
    }

    public void setCurrentfilesize(long currentfilesize) {
        this.currentfilesize = currentfilesize;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setErrorSingleMusicLimit(boolean errorSingleMusicLimit) {
        this.errorSingleMusicLimit = errorSingleMusicLimit;
    }

    /**
     *  artistList 为 null 时忽略
     */
    public synchronized void setArtistsForIArtistList(List<IArtist> artistList) {
        // Ignoring null means this method never makes artists null. The field starts as an empty
        // list and is protected, so only a subclass could set it to null.
        if (artistList == null) {
            return;
        }
        // Stores the caller's list object itself, not a copy, so later changes made to that list
        // show up in getSingerName and getSimpleArtists.
        this.artists = artistList;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public void setFee(int fee) {
        this.fee = fee;
    }

    public void setFreeTrialPrivilege(FreeTrialPrivilege freeTrialPrivilege) {
        this.freeTrialPrivilege = freeTrialPrivilege;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public void setMusicName(String musicName) {
        this.musicName = musicName;
    }

    public void setPlayFlag(boolean playFlag) {
        this.playFlag = playFlag;
    }

    public void setPlayMaxBr(int playMaxBr) {
        this.playMaxBr = playMaxBr;
    }

    public void setRefer(String refer) {
        this.refer = refer;
    }

    public void setSu(SongUrlInfo su) {
        this.su = su;
    }

    public void setVipPlayFlag(boolean vipPlayFlag) {
        this.vipPlayFlag = vipPlayFlag;
    }

    public void setQeDuration(int qeDuration) {
        this.qeDuration = qeDuration;
    }

    /**
     * Stored as given, with no check against the end position.
     */
    @Override
    public void setAuditionStartPosition(int auditionStartPosition) {
        this.auditionStartPosition = auditionStartPosition;
    }

    @Override
    public void setAuditionEndPosition(int auditionEndPosition) {
        this.auditionEndPosition = auditionEndPosition;
    }

    public void setCurrentBitRate(int currentBitRate) {
        this.currentBitRate = currentBitRate;
    }

    /**
     * 转换为SimpleMusicInfo
     */
    public SimpleMusicInfo toSimpleMusicInfo() {
        // The conversion logic lives in the SimpleMusicInfo constructor, which receives this whole
        // instance.
        return new SimpleMusicInfo(this);
    }

    @Override
    public String toString() {
        // Meant for logging. It includes su, album and artists through their own toString, and
        // leaves out fee, freeTrialPrivilege and errorSingleMusicLimit.
        return "MusicInfo{" +
                "musicName='" + musicName + '\'' +
                ", id='" + id + '\'' +
                ", duration=" + duration +
                ", qeDuration=" + qeDuration +
                ", su=" + su +
                ", currentfilesize=" + currentfilesize +
                ", currentMd5='" + currentMd5 + '\'' +
                ", currentBitRate=" + currentBitRate +
                ", auditionStartPosition=" + auditionStartPosition +
                ", auditionEndPosition=" + auditionEndPosition +
                ", album=" + album +
                ", artists=" + artists +
                ", coverImgUrl='" + coverImgUrl + '\'' +
                ", vipPlayFlag=" + vipPlayFlag +
                ", liked=" + liked +
                ", playMaxBr=" + playMaxBr +
                ", playFlag=" + playFlag +
                ", refer='" + refer + '\'' +
                ", extraInfo='" + extraInfo + '\'' +
                '}';
    }

    @Override
    public long getCloudSongUserId() {
        // Fixed at 0; no cloud-song user id is stored here.
        return 0L;
    }

    @Override
    public String getCurrentAudioLevel() {
        // Always null here, and getCurrentBitRate passes this value to the level converter.
        return null;
    }

    @Override
    public long getFilterMusicId() {
        return 0L;
    }

    @Override
    public int getFlag() {
        return 0;
    }

    @Override
    public float getGain() {
        // Gain and peak stay at 0 because their setters below store nothing.
        return 0.0F;
    }

    @Override
    public float getPeak() {
        return 0.0F;
    }

    /**
     * Discards the argument, so getCurrentAudioLevel keeps returning null.
     */
    @Override
    public void setCurrentAudioLevel(String audioLevel) {
    }

    /**
     * Discards the value; getGain stays 0.
     */
    @Override
    public void setGain(float gain) {
    }

    /**
     * Discards the value; getPeak stays 0.
     */
    @Override
    public void setPeak(float peak) {
    }
}
