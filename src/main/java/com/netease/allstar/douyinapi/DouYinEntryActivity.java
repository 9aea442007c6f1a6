/*
 * Empty subclass: all its behaviour comes from DouYinHandlerActivity, unchanged.
 */
package com.netease.allstar.douyinapi;

import com.netease.mpay.auth.DouYinHandlerActivity;

public class DouYinEntryActivity extends DouYinHandlerActivity {

}
