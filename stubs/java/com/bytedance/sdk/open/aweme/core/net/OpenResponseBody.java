// Stand-in for the short-video open SDK's OpenResponseBody: the text of a response body.
package com.bytedance.sdk.open.aweme.core.net;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenResponseBody {
    private final String text;

    public OpenResponseBody(String text) {
        this.text = text;
    }

    /** The body as a JSON object, or null when it is not one. */
    public JSONObject jsonBody() {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }
}
