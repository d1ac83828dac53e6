package com.solbero.ugokami.facetracking;

/** Resource IDs for the UI. */
public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int accent = 0x7f040018;
        public static int text = 0x7f04005c;
        public static int dim = 0x7f04002c;
        public static int bg = 0x7f040021;
        public static int panel = 0x7f040047;
        public static int warn = 0x7f04005f;
        public static int icon_bg = 0x7f040037;
        public static int icon_fg = 0x7f040038;
    }

    public static final class id {
        private id() {}

        public static int preview = 0x7f070085;
        public static int start = 0x7f0700a7;
        public static int address_error = 0x7f07003b;
        public static int detail = 0x7f070051;
        public static int engine = 0x7f070059;
        public static int zoom_label = 0x7f0700d2;
        public static int zoom = 0x7f0700d1;
        public static int reset = 0x7f07008a;
        public static int show_points = 0x7f0700a1;
        public static int weights = 0x7f0700cc;
        public static int perf = 0x7f070082;
        public static int pc_address = 0x7f070081;
        public static int dim_cover = 0x7f070054;
        public static int weights_list = 0x7f0700cd;
        public static int back = 0x7f07003f;
        public static int weights_page = 0x7f0700ce;
        public static int rotate = 0x7f07008d;
        public static int points = 0x7f070084;
        public static int compute = 0x7f07004a;
        public static int main_page = 0x7f070074;
        public static int hands_state = 0x7f070066;
        public static int tracker_engine = 0x7f0700c3;
        public static int hands = 0x7f070065;
        public static int dim = 0x7f070053;
        public static int frame_rate = 0x7f070063;
        public static int status = 0x7f0700a8;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0a001c;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 0x7f060064;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0b0000;
    }

    public static final class string {
        private string() {}

        public static int way_270 = 0x7f0c0068;
        public static int rotate_fixed = 0x7f0c0059;
        public static int weights = 0x7f0c006b;
        public static int pc_address_hint = 0x7f0c0053;
        public static int head_pitch = 0x7f0c0048;
        public static int group_eyes = 0x7f0c003d;
        public static int max_degrees = 0x7f0c004f;
        public static int no_face = 0x7f0c0051;
        public static int engine_fell_back = 0x7f0c0030;
        public static int weight_value = 0x7f0c006a;
        public static int head_y = 0x7f0c004b;
        public static int compute_nnapi = 0x7f0c002a;
        public static int tracker_failed = 0x7f0c0065;
        public static int max_value = 0x7f0c0050;
        public static int rotate_auto = 0x7f0c0058;
        public static int group_jaw = 0x7f0c003f;
        public static int show_points = 0x7f0c005c;
        public static int compute_mediapipe = 0x7f0c0029;
        public static int compute_ort = 0x7f0c002b;
        public static int camera_failed = 0x7f0c0027;
        public static int hands_gpu = 0x7f0c0044;
        public static int head_z = 0x7f0c004d;
        public static int reset_all = 0x7f0c0056;
        public static int compute_xnnpack = 0x7f0c002c;
        public static int engine_mediapipe = 0x7f0c0034;
        public static int fps = 0x7f0c0038;
        public static int hands_waiting = 0x7f0c0047;
        public static int hands = 0x7f0c0041;
        public static int pc_address = 0x7f0c0052;
        public static int engine_native = 0x7f0c0035;
        public static int way_180 = 0x7f0c0067;
        public static int way_0 = 0x7f0c0066;
        public static int hands_failed = 0x7f0c0043;
        public static int hands_hint = 0x7f0c0045;
        public static int perf_folded = 0x7f0c0054;
        public static int head_x = 0x7f0c004a;
        public static int bad_address = 0x7f0c001e;
        public static int weights_help = 0x7f0c006c;
        public static int way_90 = 0x7f0c0069;
        public static int show_points_hint = 0x7f0c005d;
        public static int group_head = 0x7f0c003e;
        public static int app_name = 0x7f0c001c;
        public static int status_searching = 0x7f0c0060;
        public static int dim_tap = 0x7f0c002e;
        public static int status_sending = 0x7f0c0061;
        public static int engine_gpu = 0x7f0c0031;
        public static int stop = 0x7f0c0064;
        public static int engine_hint = 0x7f0c0032;
        public static int group_brows = 0x7f0c003b;
        public static int engine_loading = 0x7f0c0033;
        public static int group_mouth = 0x7f0c0040;
        public static int how_to = 0x7f0c004e;
        public static int head_roll = 0x7f0c0049;
        public static int frame_rate_30 = 0x7f0c0039;
        public static int zoom_hint = 0x7f0c006e;
        public static int compute_auto = 0x7f0c0028;
        public static int engine_unavailable = 0x7f0c0037;
        public static int engine_native_on = 0x7f0c0036;
        public static int dim_screen = 0x7f0c002d;
        public static int status_stopped = 0x7f0c0062;
        public static int back = 0x7f0c001d;
        public static int hands_cpu = 0x7f0c0042;
        public static int start = 0x7f0c005e;
        public static int group_cheeks_nose = 0x7f0c003c;
        public static int zoom = 0x7f0c006d;
        public static int camera_denied = 0x7f0c0026;
        public static int frame_rate_auto = 0x7f0c003a;
        public static int perf_waiting = 0x7f0c0055;
        public static int head_yaw = 0x7f0c004c;
        public static int rotate_hint = 0x7f0c005a;
        public static int status_unanswered = 0x7f0c0063;
        public static int engine_cpu = 0x7f0c002f;
        public static int hands_native = 0x7f0c0046;
        public static int reset_confirm = 0x7f0c0057;
    }

    public static final class style {
        private style() {}

        public static int Theme_Ugokami = 0x7f0d0109;
    }
}
