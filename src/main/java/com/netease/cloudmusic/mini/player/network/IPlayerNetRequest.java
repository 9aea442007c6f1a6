/*
 * Builds ranged playback requests for a URL and looks up a song's URL info by id and bit rate.
 */
package com.netease.cloudmusic.mini.player.network;

import com.netease.cloudmusic.mini.player.meta.UrlInfo;

public interface IPlayerNetRequest {

    /**
     * @param range an HTTP Range value, e.g. "bytes=0-1023"
     */
    IDataRequest newPlayRequest(String url, String range);

    UrlInfo getSongUrlInfo(String id, int bitrate);
}
