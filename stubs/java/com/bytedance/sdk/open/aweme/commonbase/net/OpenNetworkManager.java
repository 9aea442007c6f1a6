// Stand-in for the short-video open SDK's OpenNetworkManager: blocking form POSTs over okhttp, through
// the interceptors the SDK's parts add. When the system property minisdk.baseUrl is set, every request
// goes to that server instead of the host its URL names (the local stand-in server).
package com.bytedance.sdk.open.aweme.commonbase.net;

import android.content.Context;

import com.bytedance.sdk.open.aweme.core.net.OpenHostResponse;
import com.bytedance.sdk.open.aweme.core.net.OpenNetHeaders;
import com.bytedance.sdk.open.aweme.core.net.OpenResponseBody;
import com.bytedance.sdk.open.aweme.utils.LogUtils;
import com.netease.cloudmusic.minisdkbase.network.retrofit.CMRetrofitReleaseKt;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class OpenNetworkManager {
    private static final String TAG = "OpenNetworkManager";

    private static final List<Interceptor> INTERCEPTORS = new CopyOnWriteArrayList<>();

    private static final OkHttpClient BASE_CLIENT = new OkHttpClient();

    private OpenNetworkManager() {
    }

    public static OpenNetworkManager with(Context context) {
        return new OpenNetworkManager();
    }

    /** Every later request passes through the interceptor, in the order they were added. */
    public static void addInterceptor(Interceptor interceptor) {
        INTERCEPTORS.add(interceptor);
    }

    /**
     * POSTs params as an application/x-www-form-urlencoded body with the given headers.
     *
     * @param addCommonParams the SDK's switch for its own common parameters; this stand-in has none
     * @return the response, or null when the request could not be made
     */
    public OpenHostResponse postUrlEncode(String url, Map<String, String> headers,
            Map<String, String> params, boolean addCommonParams) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            form.add(param.getKey(), param.getValue());
        }
        Request.Builder request = new Request.Builder().url(target(url)).post(form.build());
        for (Map.Entry<String, String> header : headers.entrySet()) {
            request.header(header.getKey(), header.getValue());
        }
        OkHttpClient.Builder client = BASE_CLIENT.newBuilder();
        client.interceptors().addAll(INTERCEPTORS);
        try (Response response = client.build().newCall(request.build()).execute()) {
            OpenNetHeaders responseHeaders = new OpenNetHeaders();
            Headers raw = response.headers();
            for (int i = 0; i < raw.size(); i++) {
                responseHeaders.add(raw.name(i), raw.value(i));
            }
            String body = response.body() == null ? null : response.body().string();
            return new OpenHostResponse(response.code(), responseHeaders,
                    body == null ? null : new OpenResponseBody(body));
        } catch (IOException e) {
            LogUtils.e(TAG, e);
            return null;
        }
    }

    /** The URL with its scheme, host and port replaced by the base-URL setting's, when set. */
    private static HttpUrl target(String url) {
        HttpUrl parsed = HttpUrl.get(url);
        String base = System.getProperty(CMRetrofitReleaseKt.BASE_URL_PROPERTY);
        if (base == null) {
            return parsed;
        }
        HttpUrl server = HttpUrl.get(base);
        return parsed.newBuilder().scheme(server.scheme()).host(server.host()).port(server.port())
                .build();
    }
}
