/*
 * Stand-in for the host account SDK's short-video app sign-in callback, which can't be had here: a plain activity that other apps start.
 */
package com.netease.mpay.auth;

import android.app.Activity;

public class DouYinHandlerActivity extends Activity {
}
