package ru.milelix.crane;

public final class R {
    private R() {}

    public static final class xml {
        public static int file_paths = 2131558400;
        public static int network_security_config = 2131558401;
        private xml() {}
    }

    public static final class drawable {
        public static int ic_launcher_art = 2130968582;
        public static int ic_mark = 2130968583;
        public static int ic_stat = 2130968584;
        private drawable() {}
    }

    public static final class color {
        public static int launcher_bg = 2130837508;
        public static int sage = 2130837511;
        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        private mipmap() {}
    }

    public static final class style {
        public static int Theme_Crane = 2131427338;
        private style() {}
    }

    public static final class raw {
        public static int crm_ca = 2131296256;
        private raw() {}
    }
}
