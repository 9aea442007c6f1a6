/*
 * Stand-in for the game-SDK host's manager, which can't be had here: the host's own channel, its
 * props, and ntExtendFunc, which hands each request to the host's handler.
 */
package com.netease.ntunisdk.base;

import java.util.HashMap;
import java.util.Map;

public class SdkMgr {

    /** The host's side of ntExtendFunc. */
    public interface NtExtendFuncHandler {
        void onNtExtendFunc(String json);
    }

    private static SdkMgr inst;

    private final String channel;
    private final NtExtendFuncHandler handler;
    private final Map<String, String> props = new HashMap<>();

    private SdkMgr(String channel, NtExtendFuncHandler handler) {
        this.channel = channel;
        this.handler = handler;
    }

    /** Set up by the host before it starts its channels. */
    public static SdkMgr init(String channel, NtExtendFuncHandler handler) {
        inst = new SdkMgr(channel, handler);
        return inst;
    }

    public static SdkMgr getInst() {
        return inst;
    }

    public String getChannel() {
        return channel;
    }

    public void setPropStr(String key, String value) {
        props.put(key, value);
    }

    public String getPropStr(String key, String defValue) {
        String value = props.get(key);
        return value == null ? defValue : value;
    }

    public void ntExtendFunc(String json) {
        handler.onNtExtendFunc(json);
    }
}
