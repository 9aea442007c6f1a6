package com.netease.mpay.widget.webview.js;

public final class R {

    private R() {
    }

    public static final class string {

        private string() {
        }

        public static final int netease_mpay_webview_js__failed_to_select_file = 2131690012;
        public static final int netease_mpay_webview_js__select_file_title = 2131690013;
    }
}
