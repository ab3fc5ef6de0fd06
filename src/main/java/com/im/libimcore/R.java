package com.im.libimcore;

public final class R {
    private R() {

    }
    public static final class raw {
        public static int sim_info_simple = 0x7f0f0000;

        private raw() {

        }
    }
}
