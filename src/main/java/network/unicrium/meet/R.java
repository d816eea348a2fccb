package network.unicrium.meet;

public final class R {
    private R() {}

    public static final class drawable {
        public static int sticker_angry = 0x7f040013;
        public static int sticker_cool = 0x7f040014;
        public static int sticker_cry = 0x7f040015;
        public static int sticker_dead = 0x7f040016;
        public static int sticker_gm = 0x7f040017;
        public static int sticker_gn = 0x7f040018;
        public static int sticker_hello = 0x7f040019;
        public static int sticker_kiss = 0x7f04001a;
        public static int sticker_laugh = 0x7f04001b;
        public static int sticker_love = 0x7f04001c;
        public static int sticker_no = 0x7f04001d;
        public static int sticker_ok = 0x7f04001e;
        public static int sticker_party = 0x7f04001f;
        public static int sticker_rocket = 0x7f040020;
        public static int sticker_sad = 0x7f040021;
        public static int sticker_shy = 0x7f040022;
        public static int sticker_sleep = 0x7f040023;
        public static int sticker_star = 0x7f040024;
        public static int sticker_thanks = 0x7f040025;
        public static int sticker_think = 0x7f040026;
        public static int sticker_thumbsup = 0x7f040027;
        public static int sticker_tongue = 0x7f040028;
        public static int sticker_wink = 0x7f040029;
        public static int sticker_wow = 0x7f04002a;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;

        private string() {}
    }

    public static final class style {
        public static int Theme_UnicriumMeet = 0x7f0b0008;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0d0000;

        private xml() {}
    }
}
