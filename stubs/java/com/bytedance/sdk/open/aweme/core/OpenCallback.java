// Stand-in for the short-video open SDK's OpenCallback: one answer, success or failure.
package com.bytedance.sdk.open.aweme.core;

public interface OpenCallback<T> {
    void onSuccess(T data);

    void onFail(int errCode, String msg);
}
