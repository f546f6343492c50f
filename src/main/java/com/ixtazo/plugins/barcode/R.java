package com.ixtazo.plugins.barcode;

public final class R {
    private R() {

    }

    public static final class drawable {
        public static int close = 2131230862;
        public static int flash_off = 2131230892;
        public static int flash_on = 2131230893;

        private drawable() {

        }
    }
}
