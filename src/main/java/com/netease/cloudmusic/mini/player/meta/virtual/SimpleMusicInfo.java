/*
 * Holds a reduced copy of a song's display and playback fields for playlist display. It can be
 * built from a full MusicInfo or read back from a Parcel. The Parcel form is a type byte from
 * getType() followed by the fields in a fixed order. CREATOR drops that byte and the Parcel
 * constructor reads the rest, so writeToParcel and that constructor must list the fields in the
 * same order. The explicit, VIP, audition and full-free-trial states are bits of one flag byte,
 * tested against MASK.
 */
package com.netease.cloudmusic.mini.player.meta.virtual;

import android.os.Parcel;
import android.os.Parcelable;

import com.netease.cloudmusic.mini.player.meta.MusicInfo;
import com.netease.cloudmusic.mini.player.meta.freetrail.FreeTrialPrivilege;

import java.io.Serializable;
import java.util.List;

/**
 * 用于播放器歌曲展示的部分字段的SimpleInfo 用于PlayList 列表显示
 */

public class SimpleMusicInfo implements ISimpleMusicInfo, Serializable,Parcelable {
    /**
     * getType() returns this value, and writeToParcel writes it ahead of the fields.
     */
    public static final byte TYPE_SIMPLE_MUSICINFO = 1;
    public static final byte TYPE_SIMPLE_AI_MUSICINFO = 2;
    /**
     * Pins the Java serialization version so serialized copies stay readable across compatible
     * field changes; it plays no part in the Parcel form.
     */
    private static final long serialVersionUID = 8754719904912826381L;
    private long matchId;//过滤Music id
    private String id;//当前歌曲id
    private String coverImgUrl;//专辑封面或者歌曲Bar的bkg
    private String albumId;//专辑id
    private String albumName;//专辑名
    private String musicName;//歌曲名
    private String singerName;//歌手名字
    private boolean vipPlayFlag;//vip标志位
    private boolean playFlag;// 是否正常可播放
    private long duration;//音乐时长
    private String extraInfo;// 额外信息
    /**
     * Bit set tested against MASK; for example 6 (2|4) means explicit and VIP, with audition and
     * full free trial off.
     */
    private byte flag;
    private List<SimpleArtist> artists;
    private boolean liked;
    private FreeTrialPrivilege freeTrialPrivilege;
    private int fee;
    private int playMaxBr;

    /**
     * singerName is set to an empty string instead of being read from info, the album fields stay
     * null when info has no album, and flag stays zero, so every MASK check returns false.
     */
    public SimpleMusicInfo(MusicInfo info) {
        id = info.getId();
        matchId = info.getFilterMusicId();
        musicName = info.getMusicName();
        singerName = "";
        artists = info.getSimpleArtists();
        coverImgUrl = info.getCoverImgUrl();
        if(info.getAlbum()!=null) {
            albumId = info.getAlbum().getId();
            albumName = info.getAlbum().getName();
        }
        vipPlayFlag = info.isVipPlayFlag();
        liked = info.isLiked();
        playMaxBr = info.getPlayMaxBr();
        playFlag = info.isPlayFlag();
        extraInfo = info.getExtraInfo();
        freeTrialPrivilege = info.getFreeTrialPrivilege();
        fee = info.getFee();
        setDuration(info.getDuration());
    }

    /**
     * Reads the fields in writeToParcel's order, starting after the type byte, so a direct caller
     * must consume that byte first, as CREATOR does; any nonzero byte reads as true.
     */
    public SimpleMusicInfo(Parcel in) {
        id = in.readString();
        matchId = in.readLong();
        musicName = in.readString();
        singerName = in.readString();
        flag = in.readByte();
        artists = in.readArrayList(SimpleArtist.class.getClassLoader());
        duration = in.readLong();
        coverImgUrl = in.readString();
        albumId = in.readString();
        albumName = in.readString();
        vipPlayFlag = in.readByte() != 0;
        liked = in.readByte() != 0;
        playMaxBr = in.readInt();
        playFlag = in.readByte() != 0;
        extraInfo = in.readString();
        freeTrialPrivilege = in.readParcelable(FreeTrialPrivilege.class.getClassLoader());
        fee = in.readInt();
    }


    public static final  Creator<SimpleMusicInfo> CREATOR = new Creator<SimpleMusicInfo>() {
        @Override
        public SimpleMusicInfo createFromParcel(Parcel in) {
            // skip the type byte written by writeToParcel
            in.readByte();
            return new SimpleMusicInfo(in);
        }

        @Override
        public SimpleMusicInfo[] newArray(int size) {
            return new SimpleMusicInfo[size];
        }
    };

    public byte getType() {
        return TYPE_SIMPLE_MUSICINFO;
    }

    public SimpleMusicInfo() {
    }

    public String getAlbumId() {
        return albumId;
    }

    public String getAlbumName() {
        return albumName;
    }

    public List<SimpleArtist> getArtists() {
        return artists;
    }

    public String getCoverImgUrl() {
        return coverImgUrl;
    }

    public long getDuration() {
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

    @Override
    public String getId() {
        return id;
    }

    public long getMatchId() {
        return matchId;
    }

    public String getMusicName() {
        return musicName;
    }

    /**
     * Answers the interface's name with musicName, so it always matches getMusicName().
     */
    @Override
    public CharSequence getName() {
        return musicName;
    }

    public int getPlayMaxBr() {
        return playMaxBr;
    }

    @Override
    public List<SimpleArtist> getSimpleArtists() {
        return this.artists;
    }

    public String getSingerName() {
        return singerName;
    }

    /**
     * Each mask is a separate bit (Audition 1, EXPLICIT 2, VIP 4, FULL_FREE_TRIAL 8), so several
     * states can be set in flag at once.
     */
    public interface MASK {
        int EXPLICIT = 2, FULL_FREE_TRIAL = 8, VIP = 4, Audition = 1;
    }

    private void setExplicitSong(boolean explicitSong) {
        // Sets or clears only the EXPLICIT bit: with flag 6, false gives 6 & ~2 = 4 and true
        // leaves 6. The cast is needed because the bit operations yield int.
        flag = (byte) (explicitSong ? flag | MASK.EXPLICIT : flag & ~MASK.EXPLICIT);
    }

    /**
     * Only sets the bit; passing false leaves FULL_FREE_TRIAL as it was.
     */
    private void setFreeTrialSong(boolean freeTrialSong) {
        if (freeTrialSong) {
            flag |= MASK.FULL_FREE_TRIAL;
        }
    }

    private void setNeedAuditionSong(boolean auditionSong) {
        flag = (byte) (auditionSong ? flag | MASK.Audition : flag & ~MASK.Audition);
    }

    private void setVip(boolean isVip) {
        flag = (byte) (isVip ? flag | MASK.VIP : flag & ~MASK.VIP);
    }


    public boolean isExplicitSong() {
        return (flag & MASK.EXPLICIT) != 0;
    }


    /**
     * Tests bit 8; flag 9 (8|1) reports both a full trial and a needed audition.
     */
    public boolean isFullTrialSong() {
        return (flag & MASK.FULL_FREE_TRIAL) != 0;
    }

    public boolean isLiked() {
        return liked;
    }

    public boolean isPlayFlag() {
        return playFlag;
    }

    public boolean needAuditionSong() {
        return (flag & MASK.Audition) != 0;
    }

    /**
     * Reads the separate vipPlayFlag boolean, not the VIP bit that isVipSong tests.
     */
    public boolean isVipPlayFlag() {
        return vipPlayFlag;
    }

    public boolean isVipSong() {
        return (flag & MASK.VIP) != 0;
    }


    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }

    public void setArtists(List<SimpleArtist> artists) {
        this.artists = artists;
    }

    public void setCoverImgUrl(String coverImgUrl) {
        this.coverImgUrl = coverImgUrl;
    }

    public void setDuration(long duration) {
        this.duration = duration;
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

    public void setMatchId(long matchId) {
        this.matchId = matchId;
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

    public void setSingerName(String singerName) {
        this.singerName = singerName;
    }

    public void setVipPlayFlag(boolean vipPlayFlag) {
        this.vipPlayFlag = vipPlayFlag;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The type byte comes first and is not among the fields the Parcel constructor reads.
        dest.writeByte(getType());
        dest.writeString(id);
        dest.writeLong(matchId);
        dest.writeString(musicName);
        dest.writeString(singerName);
        dest.writeByte(flag);
        // Paired with readArrayList using SimpleArtist's class loader, so list entries must be
        // values Parcel can write.
        dest.writeList(artists);
        dest.writeLong(duration);
        dest.writeString(coverImgUrl);
        dest.writeString(albumId);
        dest.writeString(albumName);
        dest.writeByte((byte) (vipPlayFlag ? 1 : 0));
        dest.writeByte((byte) (liked ? 1 : 0));
        dest.writeInt(playMaxBr);
        dest.writeByte((byte) (playFlag ? 1 : 0));
        dest.writeString(extraInfo);
        // A null privilege round-trips as null through writeParcelable and readParcelable.
        dest.writeParcelable(freeTrialPrivilege, flags);
        dest.writeInt(fee);
    }
}
