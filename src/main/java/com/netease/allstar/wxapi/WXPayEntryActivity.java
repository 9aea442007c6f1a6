/*
 * Empty subclass: all its behaviour comes from WeixinHandlerActivity, unchanged.
 */
package com.netease.allstar.wxapi;

import com.netease.mpay.auth.WeixinHandlerActivity;

public class WXPayEntryActivity extends WeixinHandlerActivity {
}
