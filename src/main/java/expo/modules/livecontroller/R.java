package expo.modules.livecontroller;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_notification_icon = 2131231019;
        public static int ic_kayak_1 = 2131231008;
        public static int ic_kayak_2 = 2131231009;
        public static int progress_rental = 2131231168;
    }

    public static final class layout {
        private layout() {}

        public static int notification_single_rental = 2131558528;
        public static int notification_rental_collapsed = 2131558526;
        public static int notification_multi_rental = 2131558525;
        public static int notification_rental_progress = 2131558527;
    }

    public static final class id {
        private id() {}

        public static int return_time = 2131362415;
        public static int device_icon = 2131362037;
        public static int device_info = 2131362038;
        public static int end_rental_button = 2131362073;
        public static int rental_count = 2131362410;
        public static int rental_item_1 = 2131362411;
        public static int rental_item_2 = 2131362412;
        public static int rental_item_3 = 2131362413;
        public static int progress_bar = 2131362399;
        public static int status_text = 2131362507;
    }

    public static final class color {
        private color() {}

        public static int notification_text_primary = 2131100530;
        public static int notification_text_secondary = 2131100531;
        public static int status_normal = 2131100585;
        public static int status_warning = 2131100587;
        public static int status_overdue = 2131100586;
    }
}
