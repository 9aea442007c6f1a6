/*
 * An HTTP response's status, its headers as strings, its message and a body stream.
 */
package com.netease.cloudmusic.mini.player.network;

import java.io.InputStream;

public interface IDataResponse {

    int code();

    String contentType();

    String contentLengthStr();

    String contentRange();

    String message();

    InputStream byteStream();
}
