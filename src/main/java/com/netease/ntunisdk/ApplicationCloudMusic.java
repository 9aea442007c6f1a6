/*
 * Starts the mini player library when the host Application is created, then passes its results on
 * to the rest of the app. init reads a packed JSON config and several plain props, and builds an
 * SDKConfig whose values fall back to defaults. It hands that config, with an init callback, to
 * MiniPlayerSDK. The callback reports success or failure as a broadcast limited to this package,
 * which SdkCloudMusic's receiver turns into a game message. When the library asks for a user
 * ticket, the listener is kept in a static field and a request goes out through SdkMgr;
 * SdkCloudMusic.extendFunc later hands the reply to that same listener.
 */
package com.netease.ntunisdk;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.netease.cloudmusic.minisdk.MiniPlayerSDK;
import com.netease.cloudmusic.minisdkbase.config.SDKConfig;
import com.netease.cloudmusic.minisdkbase.init.OnUserTicketGotListener;
import com.netease.cloudmusic.minisdkbase.init.SDKInitCallback;
import com.netease.cloudmusic.minisdkbase.network.retrofit.ERROR;
import com.netease.ntunisdk.base.SdkApplication;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.base.utils.StrUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationCloudMusic extends SdkApplication {
    private static final String TAG = "ApplicationCloudMusic";
    
    /**
     * Shared with SdkCloudMusic, which reads it to deliver a ticket. It stays null until the first
     * onUserTicketRequired, and each later call overwrites it, so only the latest listener can be
     * answered.
     */
    public static OnUserTicketGotListener listener;

    public ApplicationCloudMusic(Context context) {
        super(context);
    }

    @Override
    public void handleOnApplicationAttachBaseContext(Context ctx, Application appObj) {
        Log.i(TAG, "handleOnApplicationAttachBaseContext...");
    }

    @Override
    public void handleOnApplicationOnCreate(Context ctx, Application appObj) {
        Log.i(TAG, "handleOnApplicationOnCreate...");
        init(ctx, appObj);
    }


    public void init(final Context ctx, Application appObj){
        // CLOUDMUSIC_SDKCONFIG holds a JSON object of optional overrides. When it is absent, empty
        // or not valid JSON, cfgObj stays null and every getConfigValue call below returns its
        // default.
        String cfgStr = getPropStr("CLOUDMUSIC_SDKCONFIG");
        JSONObject cfgObj = null;
        if(!TextUtils.isEmpty(cfgStr)) {
            try {
                cfgObj = new JSONObject(cfgStr);
            } catch (JSONException e) {
                UniSdkUtils.e(TAG, e.getMessage());
            }
        }
        // Each builder value comes from a prop, or from cfgObj with a fallback. For example, with
        // no cacheDirName key the directory name is "cloudmusic_player_cache" (the channel name
        // plus the suffix), and cacheMaxSize is 100.
        SDKConfig config = new SDKConfig.Builder()
                .appId(getPropStr("APPID"))
                .appSecret(getPropStr("APP_SECRET"))
                .rsaPriKey(getPropStr("APP_KEY"))
                .clientType(getClientType(getPropStr("CLOUDMUSIC_CLIENTTYPE")))
                .cacheDirName(getConfigValue(cfgObj, "cacheDirName", getChannel() + "_player_cache"))
                .cacheMaxSize(getConfigValue(cfgObj, "cacheMaxSize", 100))
                .ignoreAudioFocusChange(getConfigValue(cfgObj, "ignoreAudioFocusChange", false))
                .enableUi(getConfigValue(cfgObj, "enableUi", true))
                .enablePlayerNativeLog(getConfigValue(cfgObj, "enablePlayerNativeLog", true))
                .enableSdkLog(getConfigValue(cfgObj, "enableSdkLog", true))
                .extInfo(getConfigValue(cfgObj, "extInfo", "{}"))
                .reBindPlayer(getConfigValue(cfgObj, "reBindPlayer", false))
                .sdkInitCallback(new SDKInitCallback() {
                    @Override
                    public void onError(ERROR error) {
                        try {
                            Log.d(TAG, "init onError: code = " + error.getCode() + " subCode = " + error.getSubCode() + " msg = " + error.getMessage() + " error = " +error.getError());
                            // error code 5001 is not broadcast
                            if(error.getCode() == 5001){
                                return;
                            }
                            // The action matches the filter SdkCloudMusic registers in
                            // sdkOnResume, and setPackage limits delivery to this app's own
                            // package. A broadcast sent before that receiver is registered is not
                            // seen by it.
                            Intent intent = new Intent("com.netease.ntunisdk.cloudmusic");
                            intent.setPackage(ctx.getPackageName());
                            intent.putExtra("sdkInit", false);
                            intent.putExtra("code", error.getCode());
                            intent.putExtra("subCode", error.getSubCode());
                            intent.putExtra("msg", error.getMessage());
                            // The nested error may be null; then no error extra is set and the
                            // receiver leaves the error key out of its message.
                            if(error.getError() != null){
                                intent.putExtra("error", error.getError().getMessage());
                            }
                            ctx.sendBroadcast(intent);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "init onSuccess: ");
                        try {
                            Intent intent = new Intent("com.netease.ntunisdk.cloudmusic");
                            intent.setPackage(ctx.getPackageName());
                            // sdkInit true is the only extra on success; the receiver treats a
                            // missing sdkInit extra as failure.
                            intent.putExtra("sdkInit", true);
                            ctx.sendBroadcast(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onUserTicketRequired(OnUserTicketGotListener listener) {
                        Log.d(TAG, "onUserTicketRequired");
                        ApplicationCloudMusic.listener = listener;

                        try {
                            // The ticket request is sent only when isNetEase holds; otherwise the
                            // listener is stored but nothing asks for a ticket.
                            if (isNetEase()) {
                                JSONObject j = new JSONObject();
                                j.put("callbackMethodId", "getUserTicketRes4cloudmusic");
                                j.put("methodId", "getUserTicket");
                                j.put("source", "cloudmusic");
                                // extendFunc calls onTicketGot only when the reply carries this
                                // same hashCode and the static field still holds a listener with
                                // it.
                                j.put("hashCode", listener.hashCode());
                                SdkMgr.getInst().ntExtendFunc(j.toString());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .build();
        try {
            // A failure here is only logged; no broadcast is sent, so the game gets no init result
            // from this path.
            MiniPlayerSDK.INSTANCE.init(appObj, config);
        }catch (Exception e){
            Log.e(TAG, "MiniPlayerSDK init error: " + e.getMessage());
        }
    }

    /**
     * The three getConfigValue overloads differ only in type. When cfgObj is non-null and has the
     * key, opt* reads it; otherwise the default is kept. Either way the chosen value is logged.
     */
    private String getConfigValue(JSONObject cfgObj, String key, String defValue){
        if(cfgObj != null && cfgObj.has(key)){
            defValue = cfgObj.optString(key);
        }

        Log.d(TAG, key + " = " + defValue);
        return defValue;
    }

    /**
     * A present but non-numeric value yields 0 from optLong, not the default.
     */
    private long getConfigValue(JSONObject cfgObj, String key, long defValue){
        if(cfgObj != null && cfgObj.has(key)){
            defValue = cfgObj.optLong(key);
        }
        Log.d(TAG, key + " = " + defValue);
        return defValue;
    }

    private boolean getConfigValue(JSONObject cfgObj, String key, boolean defValue){
        // optBoolean also accepts the strings "true" and "false", so {"enableUi":"false"} gives
        // false.
        if(cfgObj != null && cfgObj.has(key)){
            defValue = cfgObj.optBoolean(key);
        }
        Log.d(TAG, key + " = " + defValue);
        return defValue;
    }

    @Override
    protected void doSepcialConfigVal(JSONObject ntPropObj) {
        // Both keys are copied with bEncrypt true, so their values pass through StrUtil.validate
        // before being stored.
        setConfigVal(ntPropObj, "CLOUDMUSIC_SDKCONFIG",true);
        setConfigVal(ntPropObj, "CLOUDMUSIC_CLIENTTYPE",true);
    }

    /**
     * Copies a key from ntPropObj into this object's props only when it is present, readable as a
     * string and not already set, so a value set earlier is never overwritten. If getString fails,
     * val stays null and nothing is stored.
     */
    protected void setConfigVal(JSONObject ntPropObj, String key, boolean bEncrypt) {
        if (!ntPropObj.has(key)) return;

        String val = null;
        try {
            val = ntPropObj.getString(key);
        } catch (JSONException e) {
            Log.d(TAG, "no tag:" + key);
        }

        if (null != val && null == getPropStr(key)) {
            Log.d(TAG, "doConfigVal: " + key + "--->" + val);
            setPropStr(key, bEncrypt?StrUtil.validate(val):val);
        }
    }


    @Override
    public String getChannel() {
        return "cloudmusic";
    }

    /**
     * Maps the CLOUDMUSIC_CLIENTTYPE prop: "1" gives "web", while "0", an empty or null value, or
     * any other value such as "2" gives "android".
     */
    private String getClientType(String cType){
        if(TextUtils.isEmpty(cType)){
            return "android";
        }
        if("0".equals(cType)){
            return "android";
        }
        if("1".equals(cType)){
            return "web";
        }
        return  "android";
    }

    // whether the current SdkMgr channel is "netease"
    private boolean isNetEase() {
        return SdkMgr.getInst() != null && "netease".equals(SdkMgr.getInst().getChannel());
    }


}
