/*
 * A cancellable network request for audio bytes whose play call blocks until the response headers
 * arrive.
 */
package com.netease.cloudmusic.mini.player.network;

public interface IDataRequest {

    /**
     * Blocks until the response headers arrive; null when the request fails.
     */
    IDataResponse play();

    void cancel();

    boolean isCanceled();
}
