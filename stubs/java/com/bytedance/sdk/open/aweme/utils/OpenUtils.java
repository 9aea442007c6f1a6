// Stand-in for the short-video open SDK's OpenUtils: tells the SDK maker's in-house builds from the
// public one. This is the public build.
package com.bytedance.sdk.open.aweme.utils;

public final class OpenUtils {
    private OpenUtils() {
    }

    public static boolean isInternal() {
        return false;
    }
}
