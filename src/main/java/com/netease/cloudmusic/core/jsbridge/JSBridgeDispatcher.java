/*
 * Sits between the page's container and the native modules. dispatch moves each parsed Message to
 * the main thread. handleMessage finds the module by its registered name and the method's
 * InnerHandler through ModuleHandler.getHandler, and checks both against the container's WebType.
 * It then either runs the handler or opens a payload transfer with startTransfer. Replies and
 * events all leave through callbackResult, and InnerHandler fills and empties the
 * identifier-to-session map while payloads arrive.
 */
package com.netease.cloudmusic.core.jsbridge;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.netease.cloudmusic.core.jsbridge.handler.InnerHandler;
import com.netease.cloudmusic.core.jsbridge.handler.ModuleHandler;
import com.netease.cloudmusic.core.jsbridge.rpc.NativeRpcMessage;
import com.netease.cloudmusic.core.jsbridge.rpc.NativeRpcResult;
import com.netease.cloudmusic.core.jsbridge.rpc.handler.base.RpcModuleHandler;
import com.netease.cloudmusic.core.rpc.webcontainer.base.IWebContainer;
import com.netease.cloudmusic.core.rpc.webcontainer.base.WebType;
import com.netease.cloudmusic.minisdkbase.utils.thread.MiniPlayerThreadPool;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Routes the page's calls to the registered modules (on the main thread) and their replies and
 * events back to the page through the container. An unknown module or method answers 404, a
 * module or method that does not serve the container's web type 403, a malformed data-info array
 * 400 and a handler that throws 500, each as err {"code":N}.
 */
public class JSBridgeDispatcher {
    private static final String TAG = "JSBridgeDispatcher";
    public static final int CODE_BAD_REQUEST = 400;
    public static final int CODE_NOT_SUPPORTED = 403;
    public static final int CODE_NOT_FOUND = 404;
    public static final int CODE_HANDLER_ERROR = 500;

    private final Activity activity;
    private final Fragment fragment;
    private final IWebContainer container;
    /**
     * Keyed by the name given to registerModule; registering a name again replaces the module in
     * the map without releasing the old one.
     */
    private final Map<String, ModuleHandler> modules = new ConcurrentHashMap<>();
    /**
     * Maps a payload identifier to the session waiting for it; when two sessions declare the same
     * identifier, only the later one stays here.
     */
    private final Map<String, TransferSession> dataReceivers = new ConcurrentHashMap<>();
    // The page's choice of how to be answered, taken from its latest call.
    private volatile int action = Message.ACTION_EVALUATE;

    public JSBridgeDispatcher(Activity activity, Fragment fragment, IWebContainer container) {
        this.activity = activity;
        this.fragment = fragment;
        this.container = container;
    }

    public Activity getActivity() {
        return activity;
    }

    public Fragment getFragment() {
        return fragment;
    }

    public void registerModule(String name, ModuleHandler handler) {
        // The name is set before the module can be reached, because getHandler copies it into
        // every inner handler it creates.
        handler.setModuleName(name);
        modules.put(name, handler);
    }

    public Collection<ModuleHandler> getModules() {
        return modules.values();
    }

    /** A call from the page, from any thread. */
    public void dispatch(final Message message) {
        // On the main thread the call runs at once, inside dispatch; from any other thread it is
        // posted, so handlers always run on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            handleMessage(message);
        } else {
            MiniPlayerThreadPool.INSTANCE.postonUI(() -> handleMessage(message));
        }
    }

    private void handleMessage(Message message) {
        action = message.getAction();
        long seq = message.getSeq();
        String objectId = message.getObjectId();
        ModuleHandler module = message.getModule() == null ? null : modules.get(message.getModule());
        InnerHandler handler = module == null || message.getMethod() == null ? null : module.getHandler(message.getMethod());
        // A call that lacks a module or method, or names one that is not registered, ends here
        // with 404 under its seq and objectId.
        if (handler == null) {
            Log.w(TAG, "no handler for " + message.getModule() + "." + message.getMethod());
            callbackError(CODE_NOT_FOUND, seq, objectId);
            return;
        }
        WebType webType = container.getWebType();
        if (!module.supportWebType(webType) || !handler.supportWebType(webType)) {
            callbackError(CODE_NOT_SUPPORTED, seq, objectId);
            return;
        }
        JSONObject params = message.getParams();
        try {
            // An event is copied into the params unless they already name one, and RpcInnerHandler
            // reads it back from there. Example: event "x" with no params runs the handler with
            // {"event":"x"}.
            if (message.getEvent() != null) {
                if (params == null) {
                    params = new JSONObject();
                }
                if (!params.has("event")) {
                    params.put("event", message.getEvent());
                }
            }
            // An empty data-info array counts as none, so the call is handled at once.
            if (message.getDataInfo() != null && message.getDataInfo().length() > 0) {
                handler.startTransfer(params, seq, objectId, message.getDataInfo());
            } else {
                handler.handle(params, seq, objectId);
            }
        } catch (Exception e) {
            Log.w(TAG, "call " + message.getModule() + "." + message.getMethod() + " failed", e);
            // A JSONException thrown anywhere in the call, including the handler's own body,
            // answers 400; every other Exception answers 500.
            callbackError(e instanceof JSONException ? CODE_BAD_REQUEST : CODE_HANDLER_ERROR, seq, objectId);
        }
    }

    /**
     * Every reply goes out with the action of the latest call, even when it answers an earlier
     * one.
     */
    public void callbackResult(NativeRpcResult result) {
        container.callbackWithAction(action, result);
    }

    public void callbackResult(int code, long seq, String objectId) {
        callbackResult(NativeRpcResult.configCode(code, seq, objectId));
    }

    public void callbackError(int code, long seq, String objectId) {
        callbackResult(NativeRpcResult.configError(code, seq, objectId));
    }

    /**
     * Sends an event to the page. An event of a registered module with events goes only while the
     * page listens to it; other events (container events, unregistered modules) always go.
     */
    public void dispatchEvent(NativeRpcMessage msg) {
        // Only an RpcModuleHandler filters its events. Example: after one _addEventListener and
        // one _removeEventListener for an event, its count is gone and the event is dropped.
        ModuleHandler module = msg.getModule() == null ? null : modules.get(msg.getModule());
        if (module instanceof RpcModuleHandler && !((RpcModuleHandler) module).hasEventListener(msg.getEvent())) {
            return;
        }
        callbackResult(NativeRpcResult.configEvent(msg));
    }

    public void dispatchEvent(String event, String params) {
        // With a null module no module is looked up, so these events always reach the page.
        dispatchEvent(NativeRpcMessage.configEvent(null, event, params));
    }

    public void addDataReceiver(String identifier, TransferSession session) {
        dataReceivers.put(identifier, session);
    }

    public TransferSession getDataReceiver(String identifier) {
        return dataReceivers.get(identifier);
    }

    public void removeDataReceiver(String identifier) {
        dataReceivers.remove(identifier);
    }

    public void release() {
        // Each module releases its inner handlers, which close their open sessions; once the maps
        // are cleared, every later call answers 404.
        for (ModuleHandler module : modules.values()) {
            module.release();
        }
        modules.clear();
        dataReceivers.clear();
    }
}
