package dev.garletia.firetvupdates;

/**
 * Referências declarativas usadas pelo código.
 */
public final class R {
    private R() {}

    public static final class drawable {
        public static int art_horizonte = 0x7f050004;
        public static int art_jardim = 0x7f050005;
        public static int art_esportes = 0x7f050000;
        public static int art_fantasia = 0x7f050002;
        public static int art_estacao = 0x7f050001;
        public static int art_hero = 0x7f050003;
        public static int gp102_banner = 0x7f050057;
        public static int gp102_launch_background = 0x7f050058;
        public static int gp102_opening = 0x7f050059;
        public static int gp102_wordmark = 0x7f05005a;
        public static int gp113_glow = 0x7f05005b;
        public static int gp113_metal_gp = 0x7f05005c;
        public static int gp113_metal_name = 0x7f05005d;
        public static int gp113_rays = 0x7f05005e;
        public static int qr_demo010 = 0x7f05006b;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_gp102_static = 0x7f0a0000;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0c0000;
        private string() {}
    }

    public static final class color {
        public static int gp102_navy = 0x7f030009;
        private color() {}
    }

    public static final class style {
        public static int TvBaseTheme = 0x7f0d0025;
        public static int TvTheme = 0x7f0d0026;
        private style() {}
    }

    public static final class xml {
        public static int update_network_security = 0x7f0f0001;
        public static int data_extraction_rules = 0x7f0f0000;
        private xml() {}
    }
}
