package ma.solutions99.fieldscan.next;

public final class R {

    private R() {}

    public static final class color {
        public static int workbench_background;
        public static int workbench_rust;

        static {
            workbench_background = 0x7f04005a;
            workbench_rust = 0x7f04005b;
        }

        private color() {}
    }

    public static final class drawable {
        public static int art_auto_steady;
        public static int art_camera_outline;
        public static int art_camera_unavailable;
        public static int art_page_saved;
        public static int art_rename;
        public static int art_search_empty;
        public static int art_signature_library;
        public static int art_stamp_import;
        public static int art_trash_empty;
        public static int art_update_download;
        public static int art_update_verified;
        public static int empty_library_paper;
        public static int flatten_paper_art;
        public static int ic_launcher_background;
        public static int ic_launcher_foreground;
        public static int tool_camera;
        public static int tool_combine;
        public static int tool_export;
        public static int tool_flatten;
        public static int tool_import;
        public static int tool_initials;
        public static int tool_library;
        public static int tool_scan;
        public static int tool_sign;
        public static int tool_stamp;

        static {
            art_auto_steady = 0x7f060056;
            art_camera_outline = 0x7f060057;
            art_camera_unavailable = 0x7f060058;
            art_page_saved = 0x7f060059;
            art_rename = 0x7f06005a;
            art_search_empty = 0x7f06005b;
            art_signature_library = 0x7f06005c;
            art_stamp_import = 0x7f06005d;
            art_trash_empty = 0x7f06005e;
            art_update_download = 0x7f06005f;
            art_update_verified = 0x7f060060;
            empty_library_paper = 0x7f060069;
            flatten_paper_art = 0x7f06006a;
            ic_launcher_background = 0x7f060071;
            ic_launcher_foreground = 0x7f060072;
            tool_camera = 0x7f060080;
            tool_combine = 0x7f060081;
            tool_export = 0x7f060082;
            tool_flatten = 0x7f060083;
            tool_import = 0x7f060084;
            tool_initials = 0x7f060085;
            tool_library = 0x7f060086;
            tool_scan = 0x7f060087;
            tool_sign = 0x7f060088;
            tool_stamp = 0x7f060089;
        }

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher;
        public static int ic_launcher_round;

        static {
            ic_launcher = 0x7f0b0000;
            ic_launcher_round = 0x7f0b0001;
        }

        private mipmap() {}
    }

    public static final class string {
        public static int app_name;

        static {
            app_name = 0x7f0c001e;
        }

        private string() {}
    }

    public static final class style {
        public static int Theme_FieldScanNext;

        static {
            Theme_FieldScanNext = 0x7f0d010d;
        }

        private style() {}
    }

    public static final class xml {
        public static int file_paths;

        static {
            file_paths = 0x7f0f0000;
        }

        private xml() {}
    }
}
