/*
 * Tells whether a play type starts with no song list; only type 6 does.
 */
package com.netease.cloudmusic.mini.player.service;

public class PlayServiceUtils {

    /**
     * Personal FM (6) starts without a song list; the service fetches its songs itself.
     */
    public static boolean isPlayTypeWithoutContent(int playType) {
        return playType == 6;
    }
}
