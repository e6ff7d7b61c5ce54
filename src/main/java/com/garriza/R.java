package com.garriza;

public final class R {
    private R() {
    }

    public static final class xml {
        public static int provider_paths = 2131492864;

        private xml() {
        }
    }
}
