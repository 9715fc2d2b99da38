package com.ixtavik.upgrade;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {        }

        public static final int gray = 2131099760;
        public static final int gray_focus = 2131099761;
        public static final int red_focus = 2131099878;
        public static final int usual = 2131099898;
        public static final int blue = 2131099687;
        public static final int red = 2131099877;
    }

    public static final class drawable {
        private drawable() {        }

        public static final int border = 2131230815;
        public static final int bg_badge_optional = 2131230811;
        public static final int bg_button = 2131230812;
        public static final int ic_dialog_default = 2131230860;
        public static final int bg_white_radius_6 = 2131230813;
        public static final int ic_dialog_close = 2131230859;
        public static final int bg_badge = 2131230810;
        public static final int ota_dialog_button = 2131230931;
        public static final int ota_dialog_button_focusing = 2131230932;
        public static final int ota_dialog_button_usual = 2131230933;
    }

    public static final class id {
        private id() {        }

        public static final int btn_install = 2131296367;
        public static final int tv_size = 2131296805;
        public static final int tv_title = 2131296811;
        public static final int iv_bg = 2131296511;
        public static final int btn_ignore = 2131296366;
        public static final int tv_description = 2131296793;
        public static final int btn_update = 2131296368;
        public static final int badge = 2131296352;
    }

    public static final class layout {
        private layout() {        }

        public static final int dialog_update = 2131492921;
    }

    public static final class string {
        private string() {        }

        public static final int start_downloading = 2131689736;
        public static final int update = 2131689759;
        public static final int click_hint = 2131689556;
        public static final int icon = 2131689605;
        public static final int forcible = 2131689593;
        public static final int dialog_new = 2131689572;
        public static final int permission_hint = 2131689697;
        public static final int download_completed = 2131689579;
        public static final int new_size = 2131689684;
        public static final int ignore = 2131689607;
        public static final int continue_downloading = 2131689564;
        public static final int install = 2131689610;
        public static final int start_download = 2131689734;
        public static final int re_download = 2131689713;
        public static final int download_error = 2131689580;
        public static final int error_config = 2131689583;
        public static final int optional = 2131689690;
        public static final int background_downloading = 2131689530;
        public static final int newVersion = 2131689683;
        public static final int read_readme = 2131689714;
        public static final int start_download_hint = 2131689735;
        public static final int latest_version = 2131689616;
        public static final int md5_fail = 2131689645;
    }

    public static final class style {
        private style() {        }

        public static final int UpdateDialog = 2131755529;
        public static final int DialogActivity = 2131755240;
    }

    public static final class xml {
        private xml() {        }

        public static final int file_paths_public = 2131886080;
    }
}
