package com.netease.cloudmusic.core.webview;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static final int purple_200 = 2131100309;
        public static final int purple_500 = 2131100310;
        public static final int purple_700 = 2131100311;
        public static final int teal_200 = 2131100312;
        public static final int teal_700 = 2131100313;
        public static final int black = 2131099877;
        public static final int white = 2131100316;
    }

    public static final class string {
        private string() {
        }
        public static final int app_name = 2131689504;
    }

    public static final class style {
        private style() {
        }
        public static final int Theme_Miniplayer = 2131755939;
    }
}
