package com.cyrato.app;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int bg_active_card = 0x7f020000;
        public static int bg_card = 0x7f020001;
        public static int bg_danger_button = 0x7f020002;
        public static int bg_dark_active_card = 0x7f020003;
        public static int bg_dark_button = 0x7f020004;
        public static int bg_dark_card = 0x7f020005;
        public static int bg_dark_primary_button = 0x7f020006;
        public static int bg_header = 0x7f020007;
        public static int bg_input = 0x7f020008;
        public static int bg_input_error = 0x7f020009;
        public static int bg_primary_button = 0x7f02000a;
        public static int bg_secondary_button = 0x7f02000b;
        public static int petes_pool_icon = 0x7f02000c;
        public static int petes_pool_icon_foreground = 0x7f02000d;
        public static int petes_pool_icon_monochrome = 0x7f02000e;
        public static int petes_pool_league_logo = 0x7f02000f;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f050000;
    }

    public static final class color {
        private color() {
        }

        public static int brand_amber = 0x7f010000;
        public static int brand_background = 0x7f010001;
        public static int brand_coral = 0x7f010002;
        public static int brand_cream = 0x7f010003;
        public static int brand_muted = 0x7f010004;
        public static int brand_navy = 0x7f010005;
        public static int brand_navy_dark = 0x7f010006;
        public static int brand_pale_teal = 0x7f010007;
        public static int brand_surface = 0x7f010008;
        public static int brand_teal = 0x7f010009;
        public static int brand_text = 0x7f01000a;
        public static int scorer_active_panel = 0x7f01000b;
        public static int scorer_background = 0x7f01000c;
        public static int scorer_muted = 0x7f01000d;
        public static int scorer_panel = 0x7f01000e;
        public static int scorer_teal = 0x7f01000f;
    }

    public static final class plurals {
        private plurals() {
        }

        public static int eight_ball_player_detail = 0x7f060000;
        public static int eight_ball_race_detail = 0x7f060001;
        public static int pending_sync_updates = 0x7f060002;
    }

    public static final class string {
        private string() {
        }

        public static int active_players = 0x7f070000;
        public static int app_name = 0x7f070001;
        public static int back = 0x7f070002;
        public static int begin_scoring = 0x7f070003;
        public static int discipline = 0x7f070004;
        public static int editable_value_hint = 0x7f070005;
        public static int eight_ball_matchup_race = 0x7f070006;
        public static int email = 0x7f070007;
        public static int end_run_on_defense = 0x7f070008;
        public static int first_breaker = 0x7f070009;
        public static int formula_and_rules = 0x7f07000a;
        public static int home_intro = 0x7f07000b;
        public static int home_logo_description = 0x7f07000c;
        public static int match_history = 0x7f07000d;
        public static int match_in_progress = 0x7f07000e;
        public static int new_match = 0x7f07000f;
        public static int nine_ball_player_detail = 0x7f070010;
        public static int nine_ball_scorer = 0x7f070011;
        public static int nine_ball_skill_label = 0x7f070012;
        public static int online_account = 0x7f070013;
        public static int online_setup_message = 0x7f070014;
        public static int online_status = 0x7f070015;
        public static int open_online_account = 0x7f070016;
        public static int password = 0x7f070017;
        public static int player_one = 0x7f070018;
        public static int player_two = 0x7f070019;
        public static int players = 0x7f07001a;
        public static int recovery_summary = 0x7f07001b;
        public static int reset_password = 0x7f07001c;
        public static int resume_scoring = 0x7f07001d;
        public static int saved_matches = 0x7f07001e;
        public static int sign_in = 0x7f07001f;
        public static int sign_out = 0x7f070020;
        public static int stored_skill_race = 0x7f070021;
        public static int synchronize_now = 0x7f070022;
        public static int timeout_minute_reached = 0x7f070023;
        public static int timeout_running = 0x7f070024;
        public static int timeout_zero = 0x7f070025;
        public static int use_innings = 0x7f070026;
    }

    public static final class id {
        private id() {
        }

        public static int account_email = 0x7f030000;
        public static int account_password = 0x7f030001;
        public static int account_pending = 0x7f030002;
        public static int account_reset = 0x7f030003;
        public static int account_setup_message = 0x7f030004;
        public static int account_sign_in = 0x7f030005;
        public static int account_sign_in_form = 0x7f030006;
        public static int account_sign_out = 0x7f030007;
        public static int account_status = 0x7f030008;
        public static int account_sync = 0x7f030009;
        public static int account_title = 0x7f03000a;
        public static int home_history = 0x7f03000b;
        public static int home_intro = 0x7f03000c;
        public static int home_logo = 0x7f03000d;
        public static int home_logout = 0x7f03000e;
        public static int home_match_count = 0x7f03000f;
        public static int home_new_match = 0x7f030010;
        public static int home_player_count = 0x7f030011;
        public static int home_players = 0x7f030012;
        public static int home_recovery_card = 0x7f030013;
        public static int home_recovery_summary = 0x7f030014;
        public static int home_resume = 0x7f030015;
        public static int home_rules = 0x7f030016;
        public static int new_match_begin = 0x7f030017;
        public static int new_match_breaker = 0x7f030018;
        public static int new_match_eight_race_a = 0x7f030019;
        public static int new_match_eight_race_b = 0x7f03001a;
        public static int new_match_eight_race_block = 0x7f03001b;
        public static int new_match_game = 0x7f03001c;
        public static int new_match_player_a = 0x7f03001d;
        public static int new_match_player_a_detail = 0x7f03001e;
        public static int new_match_player_b = 0x7f03001f;
        public static int new_match_player_b_detail = 0x7f030020;
        public static int new_match_skill_a_label = 0x7f030021;
        public static int new_match_skill_a_readout = 0x7f030022;
        public static int new_match_skill_b_label = 0x7f030023;
        public static int new_match_skill_b_readout = 0x7f030024;
        public static int new_match_skill_block = 0x7f030025;
        public static int screen_back = 0x7f030026;
        public static int screen_header = 0x7f030027;
        public static int screen_title = 0x7f030028;
    }

    public static final class layout {
        private layout() {
        }

        public static int screen_account = 0x7f040000;
        public static int screen_eight_ball = 0x7f040001;
        public static int screen_home = 0x7f040002;
        public static int screen_new_match = 0x7f040003;
        public static int screen_nine_ball = 0x7f040004;
        public static int screen_nine_ball_history = 0x7f040005;
        public static int screen_standard = 0x7f040006;
        public static int view_button = 0x7f040007;
        public static int view_card = 0x7f040008;
        public static int view_danger_button = 0x7f040009;
        public static int view_dark_button = 0x7f04000a;
        public static int view_dark_primary_button = 0x7f04000b;
        public static int view_input = 0x7f04000c;
        public static int view_spinner = 0x7f04000d;
        public static int view_text_body = 0x7f04000e;
        public static int view_text_dark_body = 0x7f04000f;
        public static int view_text_dark_title = 0x7f040010;
        public static int view_text_empty = 0x7f040011;
        public static int view_text_label = 0x7f040012;
        public static int view_text_section = 0x7f040013;
        public static int view_text_title = 0x7f040014;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_PoolScorer = 0x7f080000;
        public static int Theme_PoolScorer_Dialog = 0x7f080001;
        public static int Widget_Pool_Body = 0x7f080002;
        public static int Widget_Pool_Button_Danger = 0x7f080003;
        public static int Widget_Pool_Button_Dark = 0x7f080004;
        public static int Widget_Pool_Button_DarkPrimary = 0x7f080005;
        public static int Widget_Pool_Button_Primary = 0x7f080006;
        public static int Widget_Pool_Button_Secondary = 0x7f080007;
        public static int Widget_Pool_DarkBody = 0x7f080008;
        public static int Widget_Pool_DarkTitle = 0x7f080009;
        public static int Widget_Pool_Label = 0x7f08000a;
        public static int Widget_Pool_Section = 0x7f08000b;
        public static int Widget_Pool_Title = 0x7f08000c;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 0x7f090000;
        public static int data_extraction_rules = 0x7f090001;
    }
}
