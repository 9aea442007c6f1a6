/*
 * Connects the game's extend-function interface to the mini player library. extendFunc parses each
 * JSON request, ignores those addressed to another channel, and dispatches on methodId to player
 * calls. Those calls echo the request back through onCallback with a result code. Player events,
 * page lifecycle events and the init result broadcast by ApplicationCloudMusic are pushed to the
 * game unprompted, as JSON carrying a methodId and a channel. The broadcast receiver lives from
 * the first sdkOnResume until exit, and user tickets are handed to the listener held in
 * ApplicationCloudMusic's static field. Login, logout and most other base hooks are empty, only
 * log, or return fixed values.
 */
package com.netease.ntunisdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import com.netease.cloudmusic.minisdk.MiniPlayerSDK;
import com.netease.cloudmusic.minisdk.api.OnGetPlayStateListener;
import com.netease.cloudmusic.minisdk.api.PlayStateCallback;
import com.netease.cloudmusic.minisdk.model.SdkAlbum;
import com.netease.cloudmusic.minisdk.model.SdkArtist;
import com.netease.cloudmusic.minisdk.model.SdkMusicInfo;
import com.netease.cloudmusic.minisdkbase.config.DeviceInfo;
import com.netease.cloudmusic.miniui.api.PlayerPageLifecycleCallback;
import com.netease.cloudmusic.miniui.ui.MiniPlayerUiManager;
import com.netease.cloudmusic.miniui.utils.ThemeUtils;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.unisdk.CMConstant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkCloudMusic extends SdkBase {

    private static final String TAG = "UniSDK cloudmusic";
    /**
     * Null means no receiver is currently registered with myCtx.
     */
    private SdkInitReceiver mBroadcastReceiver = null;

    public SdkCloudMusic(Context ctx) {
        super(ctx);
        setPropInt("INNER_MODE_SECOND_CHANNEL", 1);
        setPropInt("INNER_MODE_NO_PAY", 1);
    }

    @Override
    public String getChannel() {
        return "cloudmusic";
    }

    @Override
    public String getSDKVersion() {
        return "1.0.18.1";
    }

    @Override
    public void init(OnFinishInitListener listener) {
        // With a null listener nothing happens. Otherwise init completes at once with
        // finishInit(2), without calling into the player library.
        if (listener != null) {
            UniSdkUtils.d(TAG, "SdkCloudMusic.init: OK");
            listener.finishInit(2);
        }
    }

    @Override
    public void login() {
    }

    @Override
    public void logout() {
    }

    @Override
    public String getLoginSession() {
        // Before login a fixed "not_login" marker is returned in place of the SESSION prop, while
        // getLoginUid returns an empty string.
        if (hasLogin()) {
            return getPropStr("SESSION");
        } else {
            return "not_login";
        }
    }

    @Override
    public String getLoginUid() {
        if (!hasLogin()){
            return "";
        }else {
            return getPropStr("UIN");
        }
    }

    @Override
    public void openManager() {
    }

    @Override
    public boolean openExitView() {
        // Returns true without showing any view.
        return true;
    }

    @Override
    public void checkOrder(OrderInfo order) {
        // Only logs; the order is not looked at.
        UniSdkUtils.d(TAG, "checkOrder...");
    }

    @Override
    public void upLoadUserInfo() {
        UniSdkUtils.d(TAG, "upLoadUserInfo");
    }

    @Override
    public void sdkOnStop() {
    }

    @Override
    public String getUniSDKVersion() {
        return getSDKVersion() + "(1)";
    }

    @Override
    public void sdkOnResume() {
        // The null check ensures the receiver is registered only once, however many times the
        // activity resumes before exit.
        if(mBroadcastReceiver == null && myCtx != null){
            mBroadcastReceiver = new SdkInitReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.netease.ntunisdk.cloudmusic");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Android 13 added the exported flag to registerReceiver; RECEIVER_NOT_EXPORTED
                // lets only this app's own broadcasts, such as those from ApplicationCloudMusic,
                // reach the receiver.
                myCtx.registerReceiver(mBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                myCtx.registerReceiver(mBroadcastReceiver, intentFilter);
            }
        }
    }

    @Override
    public void exit() {
        // Unregisters the receiver that sdkOnResume registered and drops it, so a later
        // sdkOnResume registers a new one.
        if(mBroadcastReceiver != null && myCtx != null) {
            myCtx.unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
    }

    @Override
    protected void doSepcialConfigVal(JSONObject ntPropObj) {
        // initMiniPlayer reads these four props to fill DeviceInfo.
        doConfigVal(ntPropObj, "CLOUDMUSIC_CHANNEL");
        doConfigVal(ntPropObj, "CLOUDMUSIC_DEVICETYPE");
        doConfigVal(ntPropObj, "CLOUDMUSIC_OS");
        doConfigVal(ntPropObj, "CLOUDMUSIC_BRAND");
    }

    /**
     * Lets CMExtendCode.formatResult add the result code to the request object, then sends the
     * whole object, request fields included, back to the game through extendFuncCall.
     */
    public void onCallback(JSONObject resultObj, CMConstant.CMExtendCode code) {
        CMConstant.CMExtendCode.formatResult(resultObj, code);
        extendFuncCall(resultObj.toString());
    }

    /**
     * @param params key1,value1,key2,value2,....
     */
    public void onCallback(JSONObject resultObj, CMConstant.CMExtendCode code, int errorCode, String msg, Object... params) {
        // params are read in pairs. With ("id", 5, "extra") the loop runs only for i = 0, putting
        // id=5, and the unpaired trailing entry is ignored. A non-String key throws
        // ClassCastException, which is caught like a JSON error: pairs already put stay, a warning
        // is logged, and the reply is still sent.
        try {
            resultObj.put("errorCode", errorCode);
            resultObj.put("errorMsg", msg);
            if (params != null && 1 < params.length) {
                for (int i = 0; i < params.length - 1; i += 2) {
                    final String key = (String) params[i];
                    final Object value = params[i + 1];
                    resultObj.put(key, value);
                }
            }
        } catch (Throwable e) {
            UniSdkUtils.w(TAG, e.getMessage());
        }
        onCallback(resultObj, code);
    }


    /**
     * Sends a loginPluginCallback request with the given code through SdkMgr's ntExtendFunc; a
     * failure is only printed.
     */
    private void extCallbackSuc(int code){
        try {
            JSONObject j = new JSONObject();
            j.putOpt("methodId", "loginPluginCallback");
            j.putOpt("loginDoneCode", code);
            SdkMgr.getInst().ntExtendFunc(j.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // whether the current SdkMgr channel is "netease"
    private boolean isNetEase() {
        return SdkMgr.getInst() != null && "netease".equals(SdkMgr.getInst().getChannel());
    }

    @Override
    public void extendFunc(String jsonStr) {
        UniSdkUtils.d(TAG, "extendFunc : " + jsonStr);
        String channel = "";
        try {
            JSONObject j = new JSONObject(jsonStr);
            String methodId = j.optString("methodId");
            channel = j.optString("channel");
            // A request with no channel is handled as this channel's. One naming another channel,
            // compared ignoring case, is dropped with no reply.
            if (!TextUtils.isEmpty(channel)) {
                if (!getChannel().equalsIgnoreCase(channel)) {
                    return;
                }
            }
            if ("getUserTicketRes4cloudmusic".equalsIgnoreCase(methodId)) {
                // The ticket is delivered only if the reply has a ticket key and its hashCode
                // equals the stored listener's. A reply to a request from a listener that has
                // since been replaced is therefore dropped.
                if (j.has("ticket") && ApplicationCloudMusic.listener != null && ApplicationCloudMusic.listener.hashCode() == j.optInt("hashCode")) {
                    String ticket = j.optString("ticket", null);
                    // Logs only whether a ticket arrived, never its value.
                    UniSdkUtils.d(TAG, "ticket received: " + (ticket != null));
                    ApplicationCloudMusic.listener.onTicketGot(ticket);
                }

            } else if("initMiniPlayer".equalsIgnoreCase(methodId)){
                initMiniPlayer(j);

            }else if("showMiniPlayer".equalsIgnoreCase(methodId)){
                showMiniPlayer(j);

            } else if("getPlayState".equalsIgnoreCase(methodId)){
                getPlayState(j);

            }else if("setPlayState".equalsIgnoreCase(methodId)){
                // These calls read their argument with optInt, so a missing key passes 0. Each
                // then echoes the request with SUCCESS.
                MiniPlayerSDK.INSTANCE.setPlayState(j.optInt("playState"));
                onCallback(j, CMConstant.CMExtendCode.SUCCESS);

            }else if("getPlayerVolume".equalsIgnoreCase(methodId)){
                // The current volume is added to the request under volume before it is echoed
                // back.
                j.put("volume", MiniPlayerSDK.INSTANCE.getPlayerVolume());
                onCallback(j, CMConstant.CMExtendCode.SUCCESS);

            }else if("setPlayerVolume".equalsIgnoreCase(methodId)){
                MiniPlayerSDK.INSTANCE.setPlayerVolume(j.optInt("volume"));
                onCallback(j, CMConstant.CMExtendCode.SUCCESS);

            }else if("logEnter".equalsIgnoreCase(methodId)){
                MiniPlayerSDK.INSTANCE.logEnter(j.optInt("type"));
                onCallback(j, CMConstant.CMExtendCode.SUCCESS);

            }else if (!TextUtils.isEmpty(channel)) {
                onCallback(j, CMConstant.CMExtendCode.NO_EXIST_METHOD);
            }
        } catch (Exception e) {
            e.printStackTrace();
            UniSdkUtils.d(TAG, "extendFunc exception:" + e.getMessage());
            // channel is set only after jsonStr parses, so input that is not valid JSON leaves it
            // empty and gets no reply. Otherwise the request is parsed again and returned with
            // UNKNOWN_ERROR and the exception message, and a failure while doing so is swallowed.
            if (!TextUtils.isEmpty(channel)) {
                try {
                    JSONObject j = new JSONObject(jsonStr);
                    j.put("errorCode", CMConstant.CMExtendCode.UNKNOWN_ERROR.code);
                    j.put("errorMsg", e.getMessage());
                    onCallback(j, CMConstant.CMExtendCode.UNKNOWN_ERROR);
                } catch (JSONException e1) {
                }
            }
        }
    }

    /**
     * Replies from the library's listener whenever that fires, not from within extendFunc. With
     * music info present, it adds track fields, an album object, an artists array (only if the
     * list is non-empty) and the state. With null info the request is echoed unchanged. The code
     * is SUCCESS either way, and a JSON error midway keeps the fields put so far.
     */
    private void getPlayState(final JSONObject jsonObject){
        MiniPlayerSDK.INSTANCE.getPlayState(new OnGetPlayStateListener() {
            @Override
            public void onGetPlayState(SdkMusicInfo sdkMusicInfo, int playState) {
                if (sdkMusicInfo != null) {
                    UniSdkUtils.d(TAG, "OpenMusicInfo = " + sdkMusicInfo.toString());
                    try {
                        jsonObject.put("id", sdkMusicInfo.getId());
                        jsonObject.put("name", sdkMusicInfo.getName());
                        jsonObject.put("coverImgUrl", sdkMusicInfo.getCoverImgUrl());
                        jsonObject.put("duration", sdkMusicInfo.getDuration());
                        jsonObject.put("playFlag", sdkMusicInfo.getPlayFlag());
                        jsonObject.put("liked", sdkMusicInfo.getLiked());

                        SdkAlbum album = sdkMusicInfo.getAlbum();
                        if (album != null) {
                            JSONObject albumJson = new JSONObject();
                            albumJson.put("id", album.getId());
                            albumJson.put("name", album.getName());

                            jsonObject.put("album", albumJson);
                        }

                        List<SdkArtist> artists = sdkMusicInfo.getArtists();
                        if (artists != null && !artists.isEmpty()) {
                            JSONArray artistArray = new JSONArray();
                            for (SdkArtist sdkArtist : artists) {
                                JSONObject artist = new JSONObject();
                                artist.put("id", sdkArtist.getId());
                                artist.put("name", sdkArtist.getName());
                                artistArray.put(artist);
                            }
                            jsonObject.put("artists", artistArray);
                        }

                        jsonObject.put("state", playState);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                onCallback(jsonObject, CMConstant.CMExtendCode.SUCCESS);
            }
        });
    }

    private void showMiniPlayer(JSONObject jsonObject){
        try {
            // theme falls back to the code of ThemeUtils.Theme.DEFAULT when the request has no
            // theme key.
            MiniPlayerUiManager.INSTANCE.showMiniPlayer(this.myCtx, jsonObject.optInt("theme", ThemeUtils.Theme.DEFAULT.getCode()));
            onCallback(jsonObject, CMConstant.CMExtendCode.SUCCESS);
        }catch (Exception e){
            e.printStackTrace();
            try {
                // On failure the request goes back with errorCode 10000, the exception message and
                // UNKNOWN_ERROR.
                jsonObject.put("errorCode", 10000);
                jsonObject.put("errorMsg", e.getMessage());
            } catch (JSONException e1) {
            }
            onCallback(jsonObject, CMConstant.CMExtendCode.UNKNOWN_ERROR);
        }
    }

    /**
     * 初始化音乐播放器
     */
    private void initMiniPlayer(final JSONObject jsonObject){
        // Builds DeviceInfo from the CLOUDMUSIC_* props, SdkMgr's UDID and LOCAL_IP props and
        // build info, installs the play-state and page listeners, then passes the device info to
        // initConfigInfo. Missing props become empty strings, and a missing LOCAL_IP becomes
        // 127.0.0.1. No reply is sent on success. The only success message with this methodId is
        // the one SdkInitReceiver builds from the init broadcast, and any exception here returns
        // the request with UNKNOWN_ERROR.
        try {
            DeviceInfo deviceInfo = new DeviceInfo.Builder()
                    .channel(getPropStr("CLOUDMUSIC_CHANNEL", ""))
                    .deviceId(SdkMgr.getInst().getPropStr("UDID", ""))
                    .deviceType(getPropStr("CLOUDMUSIC_DEVICETYPE", ""))
                    .appVer(UniSdkUtils.getAppVersionCode(myCtx)+"")
                    .os(getPropStr("CLOUDMUSIC_OS", ""))
                    .osVer(Build.VERSION.RELEASE)
                    .brand(getPropStr("CLOUDMUSIC_BRAND", ""))
                    .model(Build.MODEL)
                    .clientIp(SdkMgr.getInst().getPropStr("LOCAL_IP", "127.0.0.1"))
                    .build();
            // The JSON form of the device info is used only for logging.
            JSONObject jsonDevice = deviceInfo.toJson();
            if(jsonDevice != null){
                UniSdkUtils.d(TAG, "deviceInfo = " + jsonDevice.toString());
            }
            MiniPlayerSDK.INSTANCE.setPlayStateListener(new PlayStateCallback() {
                @Override
                public void onMusicInfo(SdkMusicInfo sdkMusicInfo) {
                    // A null music info sends nothing. The fields mirror getPlayState's reply but
                    // go out as a new onMusicInfo message, without a state key.
                    if (sdkMusicInfo != null) {
                        UniSdkUtils.d(TAG, "OpenMusicInfo = " + sdkMusicInfo.toString());
                        try {
                            JSONObject j = new JSONObject();
                            j.put("methodId", "onMusicInfo");
                            j.put("channel", "cloudmusic");
                            j.put("id", sdkMusicInfo.getId());
                            j.put("name", sdkMusicInfo.getName());
                            j.put("coverImgUrl", sdkMusicInfo.getCoverImgUrl());
                            j.put("duration", sdkMusicInfo.getDuration());
                            j.put("playFlag", sdkMusicInfo.getPlayFlag());
                            j.put("liked", sdkMusicInfo.getLiked());

                            SdkAlbum album = sdkMusicInfo.getAlbum();
                            if (album != null) {
                                JSONObject albumJson = new JSONObject();
                                albumJson.put("id", album.getId());
                                albumJson.put("name", album.getName());

                                j.put("album", albumJson);
                            }

                            List<SdkArtist> artists = sdkMusicInfo.getArtists();
                            if (artists != null && !artists.isEmpty()) {
                                JSONArray artistArray = new JSONArray();
                                for (SdkArtist sdkArtist : artists) {
                                    JSONObject artist = new JSONObject();
                                    artist.put("id", sdkArtist.getId());
                                    artist.put("name", sdkArtist.getName());
                                    artistArray.put(artist);
                                }
                                j.put("artists", artistArray);
                            }
                            extendFuncCall(j.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }

                @Override
                public void onStateChange(int state) {
                    // Each state change is pushed as its own onStateChange message; a JSON error
                    // is printed and that message is dropped.
                    UniSdkUtils.d(TAG, "PlayerState = " + state);
                    try {
                        JSONObject j = new JSONObject();
                        j.put("methodId", "onStateChange");
                        j.put("channel", "cloudmusic");
                        j.put("state", state);
                        extendFuncCall(j.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            // Page creation and destruction are forwarded the same way, as onPageCreate and
            // onPageDestroy messages with no other data.
            MiniPlayerUiManager.INSTANCE.registerPlayerPageLifecycleCallback(new PlayerPageLifecycleCallback() {
                @Override
                public void onPageCreate() {
                    UniSdkUtils.d(TAG, "onPageCreate");
                    try {
                        JSONObject j = new JSONObject();
                        j.put("methodId", "onPageCreate");
                        j.put("channel", "cloudmusic");
                        extendFuncCall(j.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onPageDestroy() {
                    UniSdkUtils.d(TAG, "onPageDestroy");
                    try {
                        JSONObject j = new JSONObject();
                        j.put("methodId", "onPageDestroy");
                        j.put("channel", "cloudmusic");
                        extendFuncCall(j.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            MiniPlayerSDK.INSTANCE.initConfigInfo(deviceInfo);
        }catch (Exception e){
            e.printStackTrace();
            onCallback(jsonObject, CMConstant.CMExtendCode.UNKNOWN_ERROR);
        }
    }


    /**
     * Converts a JSON object into nested Java collections; JSONObject.NULL, compared by identity,
     * gives an empty map. For example, {"a":[1,{"b":2}]} becomes {a=[1,{b=2}]}, with the inner
     * object a HashMap inside an ArrayList.
     */
    private Map jsonToMap(JSONObject json) throws JSONException {
        Map retMap = new HashMap();

        if(json != JSONObject.NULL) {
            retMap = toMap(json);
        }
        return retMap;
    }

    /**
     * Walks every key. Arrays become Lists via toList, objects become Maps, and other values,
     * JSONObject.NULL included, are stored as get returns them. Key order follows HashMap, not the
     * source.
     */
    private Map toMap(JSONObject object) throws JSONException {
        Map map = new HashMap();

        Iterator keysItr = object.keys();
        while(keysItr.hasNext()) {
            String key = (String) keysItr.next();
            Object value = object.get(key);

            if(value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }

            else if(value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Keeps the array's order and converts nested arrays and objects by the same rules as toMap.
     */
    private List toList(JSONArray array) throws JSONException {
        List list = new ArrayList();
        for(int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if(value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }

            else if(value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

    /**
     * Turns the init broadcast from ApplicationCloudMusic into an initMiniPlayer message for the
     * game, sent through extendFuncCall. Any failure while building it is printed and nothing is
     * sent.
     */
    public class SdkInitReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null){
                return ;
            }
            try{
                boolean isSuccess = intent.getBooleanExtra("sdkInit", false);
                JSONObject j = new JSONObject();
                j.put("methodId", "initMiniPlayer");
                j.put("channel", "cloudmusic");

                // formatResult runs first with SUCCESS, so on failure the errorCode and errorMsg
                // put afterwards replace any values it stored under those keys.
                CMConstant.CMExtendCode.formatResult(j, CMConstant.CMExtendCode.SUCCESS);
                if(isSuccess){
                    j.put("errorCode", CMConstant.CMExtendCode.SUCCESS.code);
                    j.put("errorMsg", "");
                    j.put("result", true);
                }else{
                    j.put("errorCode", 2);
                    j.put("errorMsg", "初始化必需的参数未填写完整");
                    j.put("result", false);

                    // code and subCode default to -1 when the broadcast lacks them; msg and error
                    // are added only when non-empty.
                    j.put("code", intent.getIntExtra("code", -1));
                    j.put("subCode", intent.getIntExtra("subCode", -1));

                    String msg = intent.getStringExtra("msg");
                    if(!TextUtils.isEmpty(msg)){
                        j.put("msg", msg);
                    }

                    String error = intent.getStringExtra("error");
                    if(!TextUtils.isEmpty(error)){
                        j.put("error", error);
                    }
                }
                extendFuncCall(j.toString());
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
