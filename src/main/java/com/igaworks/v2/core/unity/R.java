package com.igaworks.v2.core.unity;

public final class R {
    public static final class string {
        public static final int app_name = 2131492896;
    }
}
