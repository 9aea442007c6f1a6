// Stand-in for the short-video open SDK's DouYinSdkContext: the context and environment the host set
// the SDK up with.
package com.bytedance.sdk.open.aweme.init;

import android.content.Context;

public final class DouYinSdkContext {
    private static final DouYinSdkContext INST = new DouYinSdkContext();

    private volatile Context context;
    private volatile boolean boe;

    public static DouYinSdkContext inst() {
        return INST;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Whether the SDK talks to the platform's test environment instead of production. */
    public boolean isBoe() {
        return boe;
    }

    public void setBoe(boolean boe) {
        this.boe = boe;
    }
}
