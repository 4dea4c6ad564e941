package com.obtetra.archerytrace;

public final class R {

    // Drawables
    public static final class drawable {
        public static final int ic             = 0x7f010000;
        public static final int ic_launcher    = 0x7f010001;
        public static final int ic_launcher_foreground = 0x7f010002;
        public static final int ic_notification = 0x7f010003;

    }

    // Strings
    public static final class string {
        public static final int at_21040a5e = 0x7f020000;
        public static final int at_233c7ec0 = 0x7f020001;
        public static final int at_233dfcfd = 0x7f020002;
        public static final int at_279bdcb9 = 0x7f020003;
        public static final int at_478462d1 = 0x7f020004;
        public static final int at_4a0ead74 = 0x7f020005;
        public static final int at_54a19a1  = 0x7f020006;
        public static final int at_57822033 = 0x7f020007;
        public static final int at_6126cd5c = 0x7f020008;
        public static final int at_67ef921c = 0x7f020009;
        public static final int at_7431f48c = 0x7f02000a;
        public static final int at_821d8ab2 = 0x7f02000b;
        public static final int at_87704dac = 0x7f02000c;
        public static final int at_9079b6f2 = 0x7f02000d;
        public static final int at_9207815c = 0x7f02000e;
        public static final int at_99b1360f = 0x7f02000f;
        public static final int at_9e4c0852 = 0x7f020010;
        public static final int at_aee1ba33 = 0x7f020011;
        public static final int at_aee8aa5e = 0x7f020012;
        public static final int at_af913cf0 = 0x7f020013;
        public static final int at_c81       = 0x7f020014;
        public static final int at_cb7c261f  = 0x7f020015;
        public static final int at_ccffe980  = 0x7f020016;
        public static final int at_cdec4665  = 0x7f020017;
        public static final int at_cfecdcf7  = 0x7f020018;
        public static final int at_d1abdc97  = 0x7f020019;
        public static final int at_d64642dc  = 0x7f02001a;
        public static final int at_de68625f  = 0x7f02001b;
        public static final int at_efc14c26  = 0x7f02001c;
        public static final int at_fc82e84b  = 0x7f02001d;
    }
}
