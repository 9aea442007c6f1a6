/*
 * Stand-in for the game-SDK host's channel base class, which can't be had here. It keeps the
 * channel's props, copies config keys into them, and hands each extendFuncCall reply to the
 * listener the host registered. Only what the channel plug-in calls or overrides is here.
 */
package com.netease.ntunisdk.base;

import android.content.Context;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public abstract class SdkBase {

    /** Where the host hears the channel's extendFunc replies and events. */
    public interface OnExtendFuncListener {
        void onExtendFuncCall(String json);
    }

    protected Context myCtx;
    private final Map<String, String> props = new HashMap<>();
    private OnExtendFuncListener extendFuncListener;

    public SdkBase(Context ctx) {
        myCtx = ctx;
    }

    public void setExtendFuncListener(OnExtendFuncListener listener) {
        extendFuncListener = listener;
    }

    /** The host hands the channel its part of the config. */
    public void readConfig(JSONObject config) {
        doSepcialConfigVal(config);
    }

    public void setPropInt(String key, int value) {
        props.put(key, String.valueOf(value));
    }

    public void setPropStr(String key, String value) {
        props.put(key, value);
    }

    /** Null when the prop is not set. */
    public String getPropStr(String key) {
        return props.get(key);
    }

    public String getPropStr(String key, String defValue) {
        String value = props.get(key);
        return value == null ? defValue : value;
    }

    /** The player logged in to the host holds a session. */
    public boolean hasLogin() {
        return getPropStr("SESSION") != null;
    }

    /** Copies one config key into the props. */
    public void doConfigVal(JSONObject config, String key) {
        String value = config.optString(key, null);
        if (value != null) {
            props.put(key, value);
        }
    }

    public void extendFuncCall(String json) {
        if (extendFuncListener != null) {
            extendFuncListener.onExtendFuncCall(json);
        }
    }

    protected abstract void doSepcialConfigVal(JSONObject config);

    public abstract String getChannel();

    public abstract String getSDKVersion();

    public abstract String getUniSDKVersion();

    public abstract void init(OnFinishInitListener listener);

    public abstract void login();

    public abstract void logout();

    public abstract String getLoginSession();

    public abstract String getLoginUid();

    public abstract void openManager();

    public abstract boolean openExitView();

    public abstract void checkOrder(OrderInfo order);

    public abstract void upLoadUserInfo();

    public abstract void sdkOnResume();

    public abstract void sdkOnStop();

    public abstract void exit();

    public abstract void extendFunc(String json);
}
