// Stand-in for the short-video open SDK's OpenNetHeaders: a response's headers in arrival order.
package com.bytedance.sdk.open.aweme.core.net;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OpenNetHeaders {
    private static final String LOG_ID = "X-Tt-Logid";

    private final List<Header> headers = new ArrayList<>();

    public void add(String name, String value) {
        headers.add(new Header(name, value));
    }

    public List<Header> getHeaderList() {
        return Collections.unmodifiableList(headers);
    }

    /** The server's log id, or null when the response has none. */
    public String getLogId() {
        for (Header header : headers) {
            if (LOG_ID.equalsIgnoreCase(header.getName())) {
                return header.getValue();
            }
        }
        return null;
    }

    public static class Header {
        private final String name;
        private final String value;

        public Header(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }
}
