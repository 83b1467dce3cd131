package org.egret.android_template;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int colorAccent = 2130968614;
        public static int colorPrimary = 2130968615;
        public static int colorPrimaryDark = 2130968616;
    }

    public static final class drawable {
        private drawable() {}
        public static int icon = 2131099732;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131361831;
    }
}
