/*
 * Starts and binds one Android service from the context's main looper, and watches each attempt
 * with a delayed timeout message. connect marks the connector as connecting and calls
 * doConnect(0), which starts the service, queues a timeout that carries the attempt number, and
 * binds with this object as the ServiceConnection. A non-null binder in onServiceConnected cancels
 * the timeout, sets connected and calls the onConnected hook. If the timeout fires first,
 * handleMessage passes it to onTimeout, which either retries or gives up. Subclasses react through
 * onConnected and onDisconnected, which do nothing here.
 */
package com.netease.cloudmusic.miniplayer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

public class ServiceConnector extends Handler implements ServiceConnection {
    public static final int MSG_CONNECT = 1;
    public static final int MSG_TIMEOUT = 1;
    public static final String TAG = "ServiceConnection";
    public static final int TIMEOUT_MS = 15000;
    /**
     * Set to true only by onServiceConnected with a non-null binder; cleared by connect(true),
     * disconnect(true) and onServiceDisconnected.
     */
    public boolean connected;
    /**
     * While this is set, further connect calls only log. It is cleared when a binder arrives, when
     * the service disconnects, on disconnect, or after the second timeout.
     */
    public boolean connecting;
    public final Context context;
    public final String logTag;
    public final Intent serviceIntent;

    public ServiceConnector(Context context, Intent serviceIntent, String logPrefix) {
        // Messages are handled on the main looper, so timeouts and the retries they trigger run on
        // the main thread.
        super(context.getMainLooper());
        this.context = context;
        this.serviceIntent = serviceIntent;
        this.logTag = logPrefix + TAG;
    }

    public final void connect() {
        connect(false);
    }

    public boolean isConnected() {
        return this.connected;
    }

    public boolean isConnecting() {
        return this.connecting;
    }

    public final void unbind() {
        // unbindService throws IllegalArgumentException when this connection is not registered, so
        // calling unbind before any bind, or twice, only prints a trace.
        try {
            this.context.unbindService(this);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // msg.arg1 holds the attempt number that doConnect stored.
        switch (msg.what) {
            case MSG_TIMEOUT:
                onTimeout(msg.arg1);
                return;
            default:
                return;
        }
    }

    public void onConnected(IBinder service) {
    }

    public void onDisconnected() {
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.e(this.logTag, "onServiceConnected: binder#" + service);
        // A null binder leaves the timeout queued and the connector still connecting, so the retry
        // path runs as if nothing arrived.
        if (service == null) {
            return;
        }
        removeMessages(MSG_TIMEOUT);
        this.connecting = false;
        this.connected = true;
        onConnected(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.e(this.logTag, "onServiceDisconnected");
        this.connecting = false;
        this.connected = false;
        onDisconnected();
    }

    public final void connect(boolean reset) {
        // Resetting both flags forces a fresh attempt even when the state says connected or
        // connecting.
        if (reset) {
            this.connected = false;
            this.connecting = false;
        }
        if (this.connected) {
            Log.e(this.logTag, "connect: connected");
        } else if (this.connecting) {
            Log.e(this.logTag, "connect: connecting...");
        } else {
            this.connecting = true;
            doConnect(0);
        }
    }

    public final void disconnect(boolean forceDisconnected) {
        // A pending timeout would connect again, so it goes with the attempt.
        removeMessages(MSG_TIMEOUT);
        unbind();
        this.connecting = false;
        if (forceDisconnected) {
            this.connected = false;
        }
    }

    // Retries the connection once; gives up after the second timeout.
    public final void onTimeout(int count) {
        Log.e(this.logTag, "doTimeout: count#" + count);
        // Trace: the first attempt carries count 0, so its timeout calls doConnect(1). That
        // attempt's timeout carries count 1, so connecting is cleared and connected stays false.
        if (count >= 1) {
            this.connecting = false;
        } else {
            doConnect(count + 1);
        }
    }

    public final void doConnect(int count) {
        Log.e(this.logTag, "doConnect: count#" + count);
        // A retry first drops the earlier binding and stops the service, so that the following
        // start and bind begin from a stopped service.
        if (count > 0) {
            Log.e(this.logTag, "doConnect: unbind & stop service#" + this.serviceIntent);
            unbind();
            stopServiceIntent(this.serviceIntent);
        }
        Message msg = Message.obtain();
        msg.what = MSG_TIMEOUT;
        msg.arg1 = count;
        Log.e(this.logTag, "doConnect: start & bind service#" + this.serviceIntent);
        this.context.startService(this.serviceIntent);
        // Queued before binding so the timeout also covers a bind that never calls back.
        sendMessageDelayed(msg, TIMEOUT_MS);
        // When binding is refused, the started service is stopped and binding is tried once more.
        // The second result is not checked, and the queued timeout still covers it.
        if (!bindServiceIntent(this.serviceIntent)) {
            Log.e(this.logTag, "doConnect: stop & bind service#" + this.serviceIntent);
            stopServiceIntent(this.serviceIntent);
            bindServiceIntent(this.serviceIntent);
        }
    }

    public final void stopServiceIntent(Intent serviceIntent) {
        this.context.stopService(serviceIntent);
    }

    // Returns false only when binding is refused with a SecurityException.
    public final boolean bindServiceIntent(Intent serviceIntent) {
        try {
            // The boolean result of bindService is not checked.
            this.context.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
            return true;
        } catch (SecurityException e) {
            e.printStackTrace();
            return false;
        }
    }
}
