/*
 * Reads the system's active network through the SDK application context and reports whether it is
 * connected. Any exception, including a null context or service, is printed and treated as no
 * network, so isNetworkConnected returns false rather than throwing.
 */
package com.netease.cloudmusic.miniplayer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.netease.cloudmusic.minisdkbase.utils.MiniSDKContext;

public class NetworkUtils {
    public static NetworkInfo getActiveNetwork() {
        NetworkInfo activeNetwork;
        try {
            ConnectivityManager cm = (ConnectivityManager) MiniSDKContext.INSTANCE.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            activeNetwork = cm.getActiveNetworkInfo();
        } catch (NullPointerException e) {
            e.printStackTrace();
            activeNetwork = null;
        } catch (Exception e) {
            e.printStackTrace();
            activeNetwork = null;
        }

        return activeNetwork;
    }

    public static boolean isNetworkConnected() {
        NetworkInfo activeNetwork = getActiveNetwork();
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
