package com.alvotro.thechest.aos.resources;

public final class R {
    public static final class drawable {
        public static final int icon = 2131099784;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131230723;
    }

    public static final class string {
        public static final int app_name = 2131492896;
    }
}
