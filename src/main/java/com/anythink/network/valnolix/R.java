package com.anythink.network.valnolix;

public final class R {
    private R() {}

    public static final class xml {
        public static int anythink_bk_valnolix_file_paths = 2132017154;

        private xml() {}
    }
}
