/*
 * Stand-in for the game-SDK host's init listener, which can't be had here.
 */
package com.netease.ntunisdk.base;

public interface OnFinishInitListener {
    void finishInit(int code);
}
