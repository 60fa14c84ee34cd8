package com.velmevex.consultdiag;

public final class R {
    private R() {
    }

    public static final class color {
        public static int bg_dark = 0x7f020002;
        public static int cyan_header_dark = 0x7f020005;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f040006;
        public static int ic_launcher_fg = 0x7f040007;
        public static int ic_launcher_foreground = 0x7f040008;

        private drawable() {
        }
    }

    public static final class layout {
        public static int widget_diagnostics = 0x7f070009;

        private layout() {
        }
    }

    public static final class xml {
        public static int file_paths = 0x7f0c0001;
        public static int data_extraction_rules = 0x7f0c0000;
        public static int widget_diagnostics_info = 0x7f0c0002;

        private xml() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f090001;
        public static int widget_title = 0x7f09005e;
        public static int widget_name = 0x7f09005d;
        public static int widget_label_rpm = 0x7f09005b;
        public static int widget_label_speed = 0x7f09005c;
        public static int widget_label_cvt = 0x7f090059;
        public static int widget_label_fuel = 0x7f09005a;
        public static int widget_empty_value = 0x7f090057;
        public static int widget_footer = 0x7f090058;

        private string() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {
        }
    }

    public static final class id {
        public static int widget_root = 0x7f05005d;
        public static int widget_title = 0x7f05005f;
        public static int widget_status = 0x7f05005e;
        public static int value_rpm = 0x7f050056;
        public static int value_speed = 0x7f050057;
        public static int value_cvt = 0x7f050054;
        public static int value_fuel = 0x7f050055;
        public static int widget_footer = 0x7f05005c;

        private id() {
        }
    }

    public static final class style {
        public static int Theme_NissanConsultDiag = 0x7f0a000a;

        private style() {
        }
    }
}
