/*
 * An empty serializable holder. Its fixed serialVersionUID lets it be serialized along with a play
 * list.
 */
package com.netease.cloudmusic.mini.player.playermanager;

import java.io.Serializable;

/**
 * Extra information about where a play list comes from, handed along with it.
 */
public class PlayExtraInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public PlayExtraInfo() {
    }
}
