package com.ixtavik.bjcastsdk;

public final class R {
    private R() {
    }

    public static final class anim {
        public static final int img_animation = 2130771997;

        private anim() {
        }
    }

    public static final class color {
        public static final int Transparent = 2131099648;
        public static final int black = 2131099684;
        public static final int blue = 2131099687;
        public static final int dev_back = 2131099746;
        public static final int grey = 2131099762;
        public static final int lyrics = 2131099776;
        public static final int touchBarBackground = 2131099897;
        public static final int white = 2131099899;

        private color() {
        }
    }

    public static final class dimen {
        public static final int pause_Icon = 2131165619;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int custom_progress = 2131230836;
        public static final int devicename = 2131230845;
        public static final int fail_image = 2131230852;
        public static final int fankong = 2131230853;
        public static final int fankong_2 = 2131230854;
        public static final int full = 2131230855;
        public static final int full_2 = 2131230856;
        public static final int icon_notif = 2131230866;
        public static final int kick = 2131230878;
        public static final int kick_2 = 2131230879;
        public static final int menu_button_background = 2131230901;
        public static final int menu_button_focusing = 2131230902;
        public static final int menu_button_usual = 2131230903;
        public static final int mp_music_default = 2131230905;
        public static final int mute = 2131230916;
        public static final int mute_2 = 2131230917;
        public static final int music = 2131230915;
        public static final int player_button = 2131230938;
        public static final int player_button_focusing = 2131230939;
        public static final int player_button_usual = 2131230940;
        public static final int player_menu_button = 2131230941;
        public static final int player_menu_button_focusing = 2131230942;
        public static final int player_menu_button_usual = 2131230943;
        public static final int player_menu_text = 2131230944;
        public static final int progressbar_circle = 2131230953;
        public static final int selected = 2131230957;
        public static final int shap_round_dackblue = 2131230964;
        public static final int small_2 = 2131230968;
        public static final int starcast_back = 2131230969;
        public static final int touch_bar = 2131230982;
        public static final int touch_bar_item_background = 2131230983;
        public static final int touch_bar_item_background_selected = 2131230984;
        public static final int touch_bar_item_background_usual = 2131230985;
        public static final int touch_bar_item_mute = 2131230986;
        public static final int touch_bar_item_reverse = 2131230987;
        public static final int touch_bar_item_share = 2131230988;
        public static final int trail_time_background = 2131230989;
        public static final int unmute = 2131230991;
        public static final int unmute_2 = 2131230992;
        public static final int video_controller_background = 2131230993;
        public static final int video_pause = 2131230994;
        public static final int video_play = 2131230995;
        public static final int video_title_background = 2131230996;

        private drawable() {
        }
    }

    public static final class id {
        public static final int Tran_Tips = 2131296270;
        public static final int audio_album = 2131296342;
        public static final int audio_artist = 2131296343;
        public static final int audio_coverArt = 2131296344;
        public static final int audio_info = 2131296345;
        public static final int audio_title = 2131296346;
        public static final int center_pause = 2131296379;
        public static final int fl_root = 2131296475;
        public static final int iv_pause = 2131296514;
        public static final int iv_play = 2131296515;
        public static final int ll_tranName = 2131296535;
        public static final int ll_tranPIN = 2131296536;
        public static final int loading = 2131296537;
        public static final int loading_layout = 2131296538;
        public static final int net_speed = 2131296598;
        public static final int parent = 2131296619;
        public static final int pb_video_progress = 2131296626;
        public static final int rl_controller_bar = 2131296664;
        public static final int speed_items = 2131296710;
        public static final int surfaceView = 2131296737;
        public static final int tranName = 2131296782;
        public static final int tranPIN = 2131296783;
        public static final int tv_time_current = 2131296808;
        public static final int tv_time_divider = 2131296809;
        public static final int tv_time_end = 2131296810;
        public static final int tv_tranName = 2131296813;
        public static final int tv_tranName_1 = 2131296814;
        public static final int tv_tranPIN = 2131296815;
        public static final int tv_tranPIN_1 = 2131296816;
        public static final int tv_trial_version = 2131296817;
        public static final int vc_video = 2131296825;
        public static final int video_progress_layout = 2131296827;
        public static final int video_title = 2131296828;
        public static final int x1 = 2131296855;
        public static final int x1_25 = 2131296856;
        public static final int x1_25_selected = 2131296857;
        public static final int x1_5 = 2131296858;
        public static final int x1_5_selected = 2131296859;
        public static final int x1_selected = 2131296860;
        public static final int x2 = 2131296861;
        public static final int x2_selected = 2131296862;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_dlan_picture = 2131492893;
        public static final int airplay_audio_layout = 2131492902;
        public static final int cast_display_activity = 2131492904;
        public static final int video_controller = 2131493001;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int kick_out = 2131558411;
        public static final int mute = 2131558415;
        public static final int mute_black = 2131558416;
        public static final int reverse = 2131558417;
        public static final int reverse_black = 2131558418;
        public static final int share = 2131558422;
        public static final int share_black = 2131558423;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int Authorization_expires = 2131689472;
        public static final int Expire_in = 2131689475;
        public static final int Expire_in_day = 2131689476;
        public static final int app_name = 2131689525;
        public static final int center_pause = 2131689547;
        public static final int download_picture_fail = 2131689581;
        public static final int home_by_double_click = 2131689604;
        public static final int init_failed = 2131689609;
        public static final int license_failed = 2131689618;
        public static final int license_failed_ID = 2131689619;
        public static final int license_failed_net = 2131689620;
        public static final int license_success = 2131689623;
        public static final int loginname = 2131689627;
        public static final int no_pincode = 2131689687;
        public static final int out_cast_by_double_click = 2131689691;
        public static final int pin_code = 2131689699;
        public static final int play_error = 2131689700;
        public static final int please_open_wifi = 2131689705;
        public static final int remaining_trail_time = 2131689719;
        public static final int reversesupport = 2131689722;
        public static final int second = 2131689729;
        public static final int speed = 2131689733;
        public static final int textview = 2131689747;
        public static final int textview2 = 2131689748;
        public static final int trial_version_aar = 2131689753;
        public static final int trial_version_aar_ideahub = 2131689754;
        public static final int trial_version_aar_null = 2131689755;
        public static final int x1_25_speed = 2131689765;
        public static final int x1_5_speed = 2131689766;
        public static final int x1_speed = 2131689767;
        public static final int x2_speed = 2131689768;

        private string() {
        }
    }

    public static final class style {
        public static final int OnePxActivityStyle = 2131755253;
        public static final int progressBar_custom_drawable = 2131755731;

        private style() {
        }
    }
}
