// Stand-in for the short-video open SDK's OpenHostResponse: status, headers and body of one response.
package com.bytedance.sdk.open.aweme.core.net;

public class OpenHostResponse {
    public final int code;
    public final OpenNetHeaders headers;
    public final OpenResponseBody body;

    public OpenHostResponse(int code, OpenNetHeaders headers, OpenResponseBody body) {
        this.code = code;
        this.headers = headers;
        this.body = body;
    }

    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }
}
