package sh.bbd.openpalm;

public final class R {
    private R() {
    }

    public static final class id {
        public static int btn_cam = 0x7f080068;
        public static int btn_start_stop = 0x7f080069;
        public static int gl_view = 0x7f0800d2;
        public static int status_text = 0x7f0801b1;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001d;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0f0021;
        public static int cam = 0x7f0f0030;
        public static int start = 0x7f0f00ac;
        public static int stop = 0x7f0f00ae;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_OpenPalm = 0x7f100274;

        private style() {
        }
    }
}
