/*
 * Empty subclass: all its behaviour comes from WXEntry, unchanged.
 */
package com.netease.allstar.wxapi;

import com.netease.ntsharesdk.platform.WXEntry;

public class WXEntryActivity extends WXEntry {
}
