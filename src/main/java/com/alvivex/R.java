package com.alvivex;

/**
 * Lightweight R class with only the resources defined in this project.
 */
public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0c0017;
        public static int parked_location = 0x7f0c00a6;
        public static int action_park_here = 0x7f0c000f;
        public static int action_walk = 0x7f0c0013;
        public static int action_settings = 0x7f0c0012;
        public static int about_title = 0x7f0c000d;
        public static int action_about = 0x7f0c000e;
        public static int settings_title = 0x7f0c00bf;
        public static int settings_vehicle_name_label = 0x7f0c00c0;
        public static int settings_bt_mac_label = 0x7f0c00b7;
        public static int settings_bt_name_label = 0x7f0c00b8;
        public static int settings_bt_select_paired = 0x7f0c00ba;
        public static int settings_bt_no_devices = 0x7f0c00b9;
        public static int settings_bt_unknown_device = 0x7f0c00bb;
        public static int settings_save = 0x7f0c00bc;
        public static int settings_background_location = 0x7f0c00b3;
        public static int settings_background_location_desc = 0x7f0c00b4;
        public static int settings_battery_optimization = 0x7f0c00b5;
        public static int settings_battery_optimization_desc = 0x7f0c00b6;
        public static int you_are_here = 0x7f0c00d2;
        public static int distance_meters = 0x7f0c0047;
        public static int distance_km = 0x7f0c0046;
        public static int distance_unknown = 0x7f0c0048;
        public static int driving_in_progress = 0x7f0c0049;
        public static int action_park_talisman_here = 0x7f0c0011;
        public static int action_walk_talisman = 0x7f0c0015;
        public static int action_park_subaru_here = 0x7f0c0010;
        public static int action_walk_subaru = 0x7f0c0014;
        public static int settings_talisman_header = 0x7f0c00be;
        public static int settings_subaru_header = 0x7f0c00bd;
        public static int no_parking_record = 0x7f0c009b;
        public static int notif_parked_title = 0x7f0c00a2;
        public static int notif_parked_content = 0x7f0c00a1;
        public static int notif_subaru_title = 0x7f0c00a4;
        public static int notif_subaru_content = 0x7f0c00a3;
        public static int notif_action_confirm = 0x7f0c009d;
        public static int notif_action_switch = 0x7f0c009e;
        public static int notif_channel_name = 0x7f0c00a0;
        public static int notif_channel_desc = 0x7f0c009f;
        public static int service_notif_title = 0x7f0c00ae;
        public static int service_notif_content = 0x7f0c00ad;
        public static int time_just_now = 0x7f0c00cc;
        public static int time_mins_ago = 0x7f0c00cd;
        public static int time_hours_ago = 0x7f0c00cb;
        public static int time_days_ago = 0x7f0c00ca;
        public static int default_vehicle_1 = 0x7f0c0044;
        public static int default_vehicle_2 = 0x7f0c0045;
        public static int about_how_it_works_title = 0x7f0c0008;
        public static int about_how_it_works_desc = 0x7f0c0007;
        public static int about_coffee_title = 0x7f0c0003;
        public static int about_coffee_desc = 0x7f0c0002;
        public static int about_paypal_button = 0x7f0c000a;
        public static int about_freeware_title = 0x7f0c0006;
        public static int about_freeware_desc = 0x7f0c0005;
        public static int about_privacy_title = 0x7f0c000c;
        public static int about_privacy_desc = 0x7f0c000b;
        public static int about_copy_account = 0x7f0c0004;
        public static int about_account_copied = 0x7f0c0001;
    }

    public static final class style {
        private style() {}
        public static int Theme_AlviVex = 0x7f0d000a;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_app_logo = 0x7f070018;
        public static int ic_launcher_background = 0x7f07001f;
        public static int ic_launcher_foreground = 0x7f070020;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0b0000;
        public static int ic_launcher_round = 0x7f0b0001;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f0f0001;
        public static int backup_rules = 0x7f0f0000;
    }
}
