/*
 * Stores the start and end of a free-trial window as ints and returns them either raw or
 * multiplied by 1000 as milliseconds.
 */
package com.netease.cloudmusic.mini.player.meta.freetrail;

import java.io.Serializable;

/**
 * 免费试听信息实体
 */
public class FreeTrialInfo implements Serializable {

    private static final long serialVersionUID = -4931600998747710816L;

    /**
     * 播放开始时刻
     */
    private int start;

    /**
     * 播放结束时刻
     */
    private int end;

    /**
     * 获取播放开始时刻
     * @return 播放开始时刻
     */
    public int getStart() {
        return start;
    }

    /**
     * 设置播放开始时刻
     */
    public void setStart(int start) {
        this.start = start;
    }

    /**
     * 播放开始时刻（毫秒）
     */
    public int getStartMillisecond() {
        // Raw value times 1000, so start 30 gives 30000. A start above 2147483 overflows the int
        // product.
        return getStart() * 1000;
    }

    /**
     * 获取播放结束时刻
     * @return 播放结束时刻
     */
    public int getEnd() {
        return end;
    }

    /**
     * 设置播放结束时刻
     */
    public void setEnd(int end) {
        this.end = end;
    }

    /**
     * 播放结束时刻（毫秒）
     */
    public int getEndMillisecond() {
        // Same conversion as getStartMillisecond, so end 90 gives 90000.
        return getEnd() * 1000;
    }

}
