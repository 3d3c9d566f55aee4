package com.torveria.musiverse.resources;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int achievement_first_play_service_auth = 2131492893;
        public static final int achievement_hidden_achievement_example = 2131492894;
        public static final int achievement_incremental_achievement_example = 2131492895;
        public static final int achievement_score_submit = 2131492896;
        public static final int achievement_simple_achievement_example = 2131492897;
        public static final int app_id = 2131492898;
        public static final int event_open_play_service_tab = 2131492941;
        public static final int ga_trackingId = 2131492943;
        public static final int leaderboard_best_scores = 2131492945;
        public static final int quest_play_service_intro = 2131492949;
        public static final int quest_rt = 2131492950;
        public static final int quest_rt2 = 2131492951;
        public static final int quest_rt3 = 2131492952;
        public static final int quest_t3 = 2131492953;
        public static final int quest_test3 = 2131492954;

        private string() {
        }
    }

    public static final class bool {
        public static final int ga_autoActivityTracking = 2130903044;
        public static final int ga_reportUncaughtExceptions = 2130903045;

        private bool() {
        }
    }

    public static final class xml {
        public static final int file_paths = 2131689472;

        private xml() {
        }
    }

    public static final class integer {
        public static final int google_play_services_version = 2131230724;

        private integer() {
        }
    }

    public static final class drawable {
        public static final int androidhorneticon192x192 = 2131099731;

        private drawable() {
        }
    }
}
