package com.calvirio.ecuwb;

public final class R {
    public static final class xml {
        public static final int device_filter = 0x7f020000;
    }

    public static final class mipmap {
        public static final int icon = 0x7f010000;
    }
}
