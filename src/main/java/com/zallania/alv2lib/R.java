package com.zallania.alv2lib;

public final class R {
    private R() {}

    public static final class string {
        public static final int ble_notify_message=2131689512;
        public static final int ble_notify_title=2131689513;

        private string() {}
    }

}
