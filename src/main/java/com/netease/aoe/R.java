package com.netease.aoe;

public final class R {
    private R() {
    }

    public static final class id {
        public static final int none = 0x7f090099;
        public static final int off = 0x7f09009e;
        public static final int on = 0x7f09009f;

        private id() {
        }
    }

}
