package com.minovex.boot;

public final class R {
    public static final class drawable {
        public static final int logo_h = 2131165380;

        public static final int logo_xh = 2131165381;

        public static final int logo_xxh = 2131165382;

        private drawable() {
        }
    }

    private R() {
    }
}
