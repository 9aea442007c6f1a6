/*
 * Base holder for one resolved audio URL: link, server result code, bitrate, size, md5, id, fee
 * bits, time, flag and level strings. Bitrate reads go through AudioLevelConvertUtils. getBr pairs
 * br with level, and getRealBr pairs the same br with realLevel. The result code is compared with
 * ResponseCode constants to detect paid-download and paid-play responses. fee is read two ways: as
 * a free/paid number and as a bitmask.
 */
package com.netease.cloudmusic.mini.player.meta;

import com.netease.cloudmusic.mini.player.utils.AudioLevelConvertUtils;

import java.io.Serializable;

/**
 * URL 信息
 */
public abstract class UrlInfo implements Serializable{

    /**
     * Changing this value makes instances serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = -1981322415452156848L;

    /**
     * These fields are protected so subclasses can set them directly. realLevel and triggerAct are
     * private and reachable only through their accessors.
     */
    protected String url;
    protected int code;
    protected int br;
    protected long size;
    protected String md5;
    protected long id;
    protected int fee;
    protected int time;
    protected int flag;
    protected String level;
    private String realLevel;
    private String triggerAct;

    /**
     * Values compared against code. Within this class only PAY_DOWNLOAD and PAY_PLAY are tested.
     */
    public static final class ResponseCode{
        public static final int OK = 200;
        public static final int  CODE_NEG_103 = -103;
        /**
         * 付费歌曲请求下载地址
         */
        public static final int PAY_DOWNLOAD = -105;
        /**
         * 付费歌曲请求播放地址
         */
        public static final int PAY_PLAY = -110;
        public static final int  CODE_NEG_120 = -120;
        public static final int  CODE_NEG_130 = -130;
        public static final int CODE_NEG_140 = -140;
        public static final  int NOT_FOUND = 404;

    }

    public UrlInfo(){}

    /**
     * Sets only bitrate and size; every other field keeps its default of null or 0.
     */
    public UrlInfo(int br, long size) {
        this.br = br;
        this.size = size;
    }

    public int getBr() {
        // getBr and getRealBr feed the same br into the converter and differ only in which level
        // string they pass.
        return AudioLevelConvertUtils.INSTANCE.convertLevelToBitrate(getLevel(), br);
    }

    public int getCode() {
        return code;
    }

    public int getFee() {
        return fee;
    }

    public int getFlag() {
        return flag;
    }
    public long getId() {
        return id;
    }


    /**
     * 是否免费
     */
    public boolean isFree() {
        // Zero or negative counts as free: fee 0 or -1 gives true, fee 8 gives false.
        return fee <= 0;
    }

    public String getLevel() {
        return level;
    }

    public String getMd5() {
        return md5;
    }

    /**
     * 实际下载/播放档位对应的码率
     */
    public int getRealBr() {
        return AudioLevelConvertUtils.INSTANCE.convertLevelToBitrate(getRealLevel(), this.br);
    }

    public String getRealLevel(){
        return this.realLevel;
    }

    public long getSize() {
        return size;
    }

    public int getTime() {
        return time;
    }

    public String getTriggerAct() {
        return triggerAct;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Treats fee as a bitmask. With fee 9, feeType 8 gives true (9 & 8 = 8) and feeType 2 gives
     * false. feeType 0 always gives false.
     */
    public boolean isFee(int feeType) {
        return (fee & feeType) != 0;
    }

    /**
     * 是否为付费下载资源
     */
    public boolean isPayDownloadResource() {
        // True only for code -105; any other code, including 200, gives false.
        return code == ResponseCode.PAY_DOWNLOAD;
    }

    /**
     *  是否为付费播放资源
     */
    public boolean isPayPlayResource() {
        // True only for code -110.
        return code == ResponseCode.PAY_PLAY;
    }

    public void setBr(int br) {
        this.br = br;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setFee(int fee) {
        this.fee = fee;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setRealLevel(String realLevel) {
        this.realLevel = realLevel;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public void setTriggerAct(String triggerAct) {
        this.triggerAct = triggerAct;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * The base class reports 0 for both audition positions; a subclass can override either getter.
     */
    public int getAuditionStartPosition(){
        return 0;
    }

    public int getAuditionEndPosition(){
        return 0;
    }

}
