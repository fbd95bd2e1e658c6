package com.dalritra.redstone2.kr.gl.resources;

public final class R {
    public static final class mipmap {
        public static final int app_icon=0x7f030000;
    }
    public static final class integer {
        public static final int google_play_services_version=0x7f0d0008;
    }
}
