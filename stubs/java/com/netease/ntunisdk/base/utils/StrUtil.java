/*
 * Stand-in for the game-SDK host's string utilities, which can't be had here. validate returns
 * its input unchanged: config files hold plain values.
 */
package com.netease.ntunisdk.base.utils;

public class StrUtil {
    public static String validate(String value) {
        return value;
    }
}
