package com.sytelin.plinko;

/**
 * Static resource IDs for layouts, views, mipmaps, drawables and styles.
 */
public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static int activity_main     = 0x7f0b001c;
        public static int activity_settings = 0x7f0b001d;
    }

    public static final class id {
        private id() {}
        public static int webContainer  = 0x7f0800c2;
        public static int predictorPanel = 0x7f08007c;
        public static int nextRowsValue  = 0x7f080072;
        public static int lastResultValue = 0x7f080069;
        public static int lastResultSub   = 0x7f080068;
        public static int nextStakeValue  = 0x7f080073;
        public static int bankValue       = 0x7f08003e;
        public static int effectivenessValue = 0x7f080055;
        public static int historyValue    = 0x7f08005d;
        public static int settingsButton  = 0x7f080093;
        public static int collectorStatus = 0x7f080048;
        public static int increaseSwitch     = 0x7f080064;
        public static int decreaseSwitch     = 0x7f08004e;
        public static int increaseThreshold  = 0x7f080065;
        public static int decreaseThreshold  = 0x7f08004f;
        public static int settingsSaveButton = 0x7f080094;
        public static int settingsBackButton = 0x7f080092;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher       = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
    }

    public static final class drawable {
        private drawable() {}
        public static int sytelin_logo = 0x7f07006a;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0e0005;
    }
}
