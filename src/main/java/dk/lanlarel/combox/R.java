package dk.lanlarel.combox;

public final class R {
    public static final class drawable {
        public static final int app_icon = 0x7f010000;
        public static final int ic_bluetooth = 0x7f010001;
        public static final int ic_chevron = 0x7f010002;
        public static final int ic_device = 0x7f010003;
        public static final int ic_link = 0x7f010004;
        public static final int ic_log = 0x7f010005;
        public static final int ic_status = 0x7f010006;
        public static final int ic_update = 0x7f010007;
    }

    public static final class style {
        public static final int LanlaRelTheme = 0x7f020000;
    }
}
