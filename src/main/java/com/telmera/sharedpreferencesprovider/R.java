package com.telmera.sharedpreferencesprovider;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static final int button_cancel = 2131820593;
        public static final int button_ok = 2131820594;
        public static final int distance_unit_kilometer = 2131820626;
        public static final int distance_unit_meter = 2131820627;
        public static final int font_roboto_condensed = 2131820638;
        public static final int font_roboto_light = 2131820639;
        public static final int font_roboto_medium = 2131820640;
        public static final int font_roboto_regular = 2131820641;
        public static final int font_roboto_thin = 2131820642;
        public static final int open_file_handler_error = 2131820703;
        public static final int time_unit_hour = 2131820738;
        public static final int time_unit_minute = 2131820739;
        public static final int time_unit_second = 2131820740;
    }

    public static final class raw {
        private raw() {}

      public static final int config_partners = 2131755008;
    }

    public static final class array {
        private array() {}

        public static final int accents = 0x7f030000;
        public static final int country_codes = 0x7f030001;
    }

}
