/*
 * Stand-in for the game-SDK host's application hook of a channel, which can't be had here. The
 * host creates it at application start, fills its props (APPID, APP_SECRET, APP_KEY) and hands it
 * the config; only what the channel plug-in calls or overrides is here.
 */
package com.netease.ntunisdk.base;

import android.app.Application;
import android.content.Context;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public abstract class SdkApplication {

    private final Map<String, String> props = new HashMap<>();

    public SdkApplication(Context context) {
    }

    public void handleOnApplicationAttachBaseContext(Context ctx, Application appObj) {
    }

    public void handleOnApplicationOnCreate(Context ctx, Application appObj) {
    }

    public abstract String getChannel();

    /** The host hands the channel its part of the config. */
    public void readConfig(JSONObject config) {
        doSepcialConfigVal(config);
    }

    protected void doSepcialConfigVal(JSONObject config) {
    }

    /** Null when the prop is not set. */
    public String getPropStr(String key) {
        return props.get(key);
    }

    public void setPropStr(String key, String value) {
        props.put(key, value);
    }
}
