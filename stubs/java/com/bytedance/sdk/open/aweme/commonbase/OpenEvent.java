// Stand-in for the short-video open SDK's OpenEvent: an analytics event with key-value parameters.
// There is no analytics backend here, so flush writes the event to the log.
package com.bytedance.sdk.open.aweme.commonbase;

import com.bytedance.sdk.open.aweme.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class OpenEvent {
    private final String name;
    private final JSONObject params;

    private OpenEvent(String name, JSONObject params) {
        this.name = name;
        this.params = params;
    }

    public void flush() {
        LogUtils.i("OpenEvent", name + " " + params);
    }

    public static final class Builder {
        private final String name;
        private final JSONObject params = new JSONObject();

        public Builder(String name) {
            this.name = name;
        }

        public Builder kv(String key, Object value) {
            try {
                params.put(key, value);
            } catch (JSONException e) {
                LogUtils.e("OpenEvent", e);
            }
            return this;
        }

        public OpenEvent build() {
            return new OpenEvent(name, params);
        }
    }
}
