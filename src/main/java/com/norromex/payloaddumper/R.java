package com.norromex.payloaddumper;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 0x7f020002;
        public static int purple_200 = 0x7f020007;
        public static int purple_500 = 0x7f020008;
        public static int purple_700 = 0x7f020009;
        public static int teal_200 = 0x7f02000a;
        public static int teal_700 = 0x7f02000b;
        public static int white = 0x7f02000e;

        private color() {
        }
    }

    public static final class drawable {
        public static int gh = 0x7f040002;
        public static int ic_launcher_background = 0x7f040009;
        public static int ic_launcher_foreground = 0x7f04000a;
        public static int splash_background = 0x7f040019;
        public static int tg = 0x7f04001a;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int about = 0x7f090000;
        public static int app_name = 0x7f090004;
        public static int appearance = 0x7f090005;
        public static int auth_cookies_transferred = 0x7f090006;
        public static int back = 0x7f090007;
        public static int back_to_remote = 0x7f090008;
        public static int browser = 0x7f090009;
        public static int browser_data_clear_failed = 0x7f09000a;
        public static int browser_data_cleared = 0x7f09000b;
        public static int browsing_history = 0x7f09000c;
        public static int cancel = 0x7f090014;
        public static int cancelled = 0x7f090015;
        public static int check_for_updates = 0x7f090016;
        public static int check_internet_connection = 0x7f090017;
        public static int check_updates_description = 0x7f090018;
        public static int checking_for_updates = 0x7f090019;
        public static int choose_file = 0x7f09001a;
        public static int choose_language = 0x7f09001b;
        public static int choose_theme = 0x7f09001c;
        public static int clear = 0x7f09001d;
        public static int clear_all = 0x7f09001e;
        public static int clear_browser_data = 0x7f09001f;
        public static int clear_browser_data_message = 0x7f090020;
        public static int clear_browser_data_subtitle = 0x7f090021;
        public static int clear_browser_data_title = 0x7f090022;
        public static int close = 0x7f090023;
        public static int close_search = 0x7f090025;
        public static int concurrent_extraction_limit = 0x7f090027;
        public static int cookie = 0x7f090028;
        public static int cookie_configured = 0x7f090029;
        public static int cookie_error_invalid = 0x7f09002a;
        public static int cookie_error_set_cookie = 0x7f09002b;
        public static int cookie_help_text = 0x7f09002c;
        public static int cookie_instructions = 0x7f09002d;
        public static int cookie_placeholder = 0x7f09002e;
        public static int cookie_settings = 0x7f09002f;
        public static int current_version_format = 0x7f090030;
        public static int current_version_label = 0x7f090031;
        public static int custom = 0x7f090032;
        public static int custom_user_agent = 0x7f090033;
        public static int custom_user_agent_placeholder = 0x7f090034;
        public static int done = 0x7f090037;
        public static int download = 0x7f090038;
        public static int download_detected = 0x7f090039;
        public static int error_prefix = 0x7f09003b;
        public static int extract = 0x7f09003c;
        public static int extraction = 0x7f09003d;
        public static int file_url = 0x7f09003e;
        public static int file_url_placeholder = 0x7f09003f;
        public static int find_download_payload = 0x7f090040;
        public static int forward = 0x7f090041;
        public static int go = 0x7f090042;
        public static int grant_permission = 0x7f090043;
        public static int history = 0x7f090044;
        public static int home = 0x7f090045;
        public static int how_to_get_cookies = 0x7f090046;
        public static int language_description = 0x7f090049;
        public static int language_english = 0x7f09004a;
        public static int language_hindi = 0x7f09004b;
        public static int language_label = 0x7f09004c;
        public static int language_system = 0x7f09004d;
        public static int language_system_description = 0x7f09004e;
        public static int later = 0x7f09004f;
        public static int limit_concurrent = 0x7f090050;
        public static int limit_concurrent_description = 0x7f090051;
        public static int load_different_payload = 0x7f090052;
        public static int load_partitions = 0x7f090053;
        public static int loading_partitions = 0x7f090054;
        public static int nav_local = 0x7f090097;
        public static int nav_remote = 0x7f090098;
        public static int nav_settings = 0x7f090099;
        public static int network = 0x7f09009b;
        public static int new_version = 0x7f09009c;
        public static int no_browsing_history = 0x7f09009d;
        public static int no_directories_found = 0x7f09009e;
        public static int no_files_found = 0x7f09009f;
        public static int ok = 0x7f0900a1;
        public static int open_browser = 0x7f0900a2;
        public static int open_in_dumper = 0x7f0900a3;
        public static int ops_compression = 0x7f0900a4;
        public static int output_dir_description = 0x7f0900a5;
        public static int output_directory = 0x7f0900a6;
        public static int partitions_size = 0x7f0900a7;
        public static int payload_file_detected = 0x7f0900a8;
        public static int persist_cookie = 0x7f0900a9;
        public static int persist_cookie_off = 0x7f0900aa;
        public static int persist_cookie_on = 0x7f0900ab;
        public static int please_wait = 0x7f0900ac;
        public static int presets = 0x7f0900ad;
        public static int reload = 0x7f0900b0;
        public static int retry = 0x7f0900b1;
        public static int running_latest_version = 0x7f0900b2;
        public static int save = 0x7f0900b3;
        public static int search = 0x7f0900b4;
        public static int search_or_enter_url = 0x7f0900b5;
        public static int search_partitions = 0x7f0900b6;
        public static int search_partitions_placeholder = 0x7f0900b7;
        public static int security_patch = 0x7f0900b8;
        public static int select = 0x7f0900b9;
        public static int select_all = 0x7f0900ba;
        public static int select_storage = 0x7f0900bb;
        public static int selected_count = 0x7f0900bd;
        public static int session_cookie = 0x7f0900be;
        public static int showing_filtered = 0x7f0900bf;
        public static int source_code = 0x7f0900c1;
        public static int storage = 0x7f0900c6;
        public static int storage_permission_required = 0x7f0900c7;
        public static int theme = 0x7f0900cb;
        public static int theme_amoled = 0x7f0900cc;
        public static int theme_amoled_description = 0x7f0900cd;
        public static int theme_auto = 0x7f0900ce;
        public static int theme_auto_description = 0x7f0900cf;
        public static int theme_dark = 0x7f0900d0;
        public static int theme_dark_description = 0x7f0900d1;
        public static int theme_light = 0x7f0900d2;
        public static int theme_light_description = 0x7f0900d3;
        public static int thread_auto = 0x7f0900d4;
        public static int thread_auto_description = 0x7f0900d5;
        public static int thread_auto_recommended = 0x7f0900d6;
        public static int thread_count_label = 0x7f0900d7;
        public static int thread_count_placeholder = 0x7f0900d8;
        public static int thread_custom = 0x7f0900d9;
        public static int thread_limit = 0x7f0900da;
        public static int threads_count = 0x7f0900db;
        public static int try_again = 0x7f0900de;
        public static int ua_chrome_desktop = 0x7f0900df;
        public static int ua_chrome_desktop_description = 0x7f0900e0;
        public static int ua_chrome_mobile = 0x7f0900e1;
        public static int ua_chrome_mobile_description = 0x7f0900e2;
        public static int ua_default = 0x7f0900e3;
        public static int ua_default_description = 0x7f0900e4;
        public static int ua_firefox_desktop = 0x7f0900e5;
        public static int ua_firefox_desktop_description = 0x7f0900e6;
        public static int ua_safari_ios = 0x7f0900e7;
        public static int ua_safari_ios_description = 0x7f0900e8;
        public static int up_to_date = 0x7f0900e9;
        public static int update_available = 0x7f0900ea;
        public static int update_check_error_message = 0x7f0900eb;
        public static int update_check_failed = 0x7f0900ec;
        public static int url_help_text = 0x7f0900ed;
        public static int user_agent = 0x7f0900ee;
        public static int user_agent_description = 0x7f0900ef;
        public static int user_agent_help = 0x7f0900f0;
        public static int validating_url = 0x7f0900f1;
        public static int verify_sha256 = 0x7f0900f2;
        public static int verify_sha256_description = 0x7f0900f3;
        public static int verifying_progress = 0x7f0900f4;
        public static int version_prefix = 0x7f0900f5;
        public static int view_raw_json = 0x7f0900f6;
        public static int view_releases = 0x7f0900f7;
        public static int whats_new = 0x7f0900f8;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_PayloadDumperGUI = 0x7f0a0010;
        public static int Theme_PayloadDumperGUI_Splash = 0x7f0a0011;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f0c0000;
        public static int data_extraction_rules = 0x7f0c0001;
        public static int file_provider_paths = 0x7f0c0002;
        public static int network_security_config = 0x7f0c0003;

        private xml() {
        }
    }
}
