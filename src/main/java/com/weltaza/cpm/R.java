package com.weltaza.cpm;

public final class R {

    public static final class drawable {
        public static int ic_launcher_background = 2131230966;
        public static int launch_background = 2131230974;
        public static int logo = 2131230975;
        public static int splash_bg = 2131231087;
        public static int splash_logo = 2131231088;
        public static int splash_slogan = 2131231089;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2132017157;

        private xml() {
        }
    }

    public static final class style {
        public static int LaunchTheme = 2131886346;

        public static int NormalTheme = 2131886357;

        private style() {
        }
    }

    private R() {
    }
}
