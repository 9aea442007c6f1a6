/*
 * Adds a free-trial window and a free-trial privilege to the URL data of UrlInfo, both kept as
 * plain stored values. MusicInfo keeps its own separate freeTrialPrivilege field, and neither
 * class's setter updates the other.
 */
package com.netease.cloudmusic.mini.player.meta;

import com.netease.cloudmusic.mini.player.meta.freetrail.FreeTrialInfo;
import com.netease.cloudmusic.mini.player.meta.freetrail.FreeTrialPrivilege;

public class SongUrlInfo extends UrlInfo {

    /**
     * 免费试听信息
     */
    private FreeTrialInfo freeTrialInfo;
    /**
     * 免费试听特权信息
     */
    private FreeTrialPrivilege freeTrialPrivilege;

    public FreeTrialInfo getFreeTrialInfo() {
        return freeTrialInfo;
    }

    public FreeTrialPrivilege getFreeTrialPrivilege() {
        return freeTrialPrivilege;
    }

    public void setFreeTrialInfo(FreeTrialInfo freeTrialInfo) {
        this.freeTrialInfo = freeTrialInfo;
    }

    public void setFreeTrialPrivilege(FreeTrialPrivilege freeTrialPrivilege) {
        this.freeTrialPrivilege = freeTrialPrivilege;
    }
}
