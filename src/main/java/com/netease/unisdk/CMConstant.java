/*
 * Gives each extendFunc outcome a numeric code and message; formatResult writes them into a JSON
 * reply as errorCode and errorMsg.
 */
package com.netease.unisdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result codes of the channel's extendFunc replies.
 */
public class CMConstant {

    public enum CMExtendCode {
        SUCCESS(0, "success"),
        UNKNOWN_ERROR(1, "unknown error"),
        NO_EXIST_METHOD(3, "method does not exist");

        public final int code;
        public final String msg;

        CMExtendCode(int code, String msg) {
            this.code = code;
            this.msg = msg;
        }

        /**
         * Writes errorCode and errorMsg for the code into the reply, unless the caller already put
         * an errorCode of its own.
         */
        public static void formatResult(JSONObject result, CMExtendCode code) {
            // When errorCode is already present, errorMsg is left untouched too, so the first code
            // wins: a reply already holding errorCode 3 stays at 3 after formatResult with
            // SUCCESS.
            if (result.has("errorCode")) {
                return;
            }
            try {
                result.put("errorCode", code.code);
                result.put("errorMsg", code.msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
