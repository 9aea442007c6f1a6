/*
 * Stand-in for the host share SDK's WeChat callback, which can't be had here: a plain activity that other apps start.
 */
package com.netease.ntsharesdk.platform;

import android.app.Activity;

public class WXEntry extends Activity {
}
