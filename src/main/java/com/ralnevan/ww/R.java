package com.ralnevan.ww;

public final class R {
    public static final class string {
        public static final int facebookApplicationId=0x7f040002;

        public static final int ralnevan_bank_notif_message=0x7f040006;

        public static final int ralnevan_bank_notif_ticker=0x7f040004;

        public static final int ralnevan_bank_notif_title=0x7f040005;

        public static final int ralnevan_cancel=0x7f040009;

        public static final int ralnevan_confirm=0x7f04000b;

        public static final int ralnevan_dismiss=0x7f04000a;

        public static final int ralnevan_error_100001=0x7f040042;

        public static final int ralnevan_error_100002=0x7f040043;

        public static final int ralnevan_error_100003=0x7f040044;

        public static final int ralnevan_error_100004=0x7f040045;

        public static final int ralnevan_error_100005=0x7f040046;

        public static final int ralnevan_error_100006=0x7f040047;

        public static final int ralnevan_error_100007=0x7f040048;

        public static final int ralnevan_error_10001=0x7f040015;

        public static final int ralnevan_error_10002=0x7f040016;

        public static final int ralnevan_error_10003=0x7f040017;

        public static final int ralnevan_error_10004=0x7f040018;

        public static final int ralnevan_error_10005=0x7f040019;

        public static final int ralnevan_error_10006=0x7f04001a;

        public static final int ralnevan_error_10007=0x7f04001b;

        public static final int ralnevan_error_10008=0x7f04001c;

        public static final int ralnevan_error_10009=0x7f04001d;

        public static final int ralnevan_error_10010=0x7f04001e;

        public static final int ralnevan_error_10011=0x7f04001f;

        public static final int ralnevan_error_109=0x7f04000d;

        public static final int ralnevan_error_110=0x7f04000e;

        public static final int ralnevan_error_111=0x7f04000f;

        public static final int ralnevan_error_112=0x7f040010;

        public static final int ralnevan_error_20001=0x7f040020;

        public static final int ralnevan_error_20002=0x7f040021;

        public static final int ralnevan_error_20003=0x7f040022;

        public static final int ralnevan_error_20004=0x7f040023;

        public static final int ralnevan_error_20005=0x7f040024;

        public static final int ralnevan_error_30001=0x7f040025;

        public static final int ralnevan_error_30002=0x7f040026;

        public static final int ralnevan_error_30003=0x7f040027;

        public static final int ralnevan_error_30004=0x7f040028;

        public static final int ralnevan_error_30005=0x7f040029;

        public static final int ralnevan_error_400=0x7f040011;

        public static final int ralnevan_error_40001=0x7f04002a;

        public static final int ralnevan_error_40002=0x7f04002b;

        public static final int ralnevan_error_40003=0x7f04002c;

        public static final int ralnevan_error_40004=0x7f04002d;

        public static final int ralnevan_error_40005=0x7f04002e;

        public static final int ralnevan_error_40006=0x7f04002f;

        public static final int ralnevan_error_40007=0x7f040030;

        public static final int ralnevan_error_40008=0x7f040031;

        public static final int ralnevan_error_401=0x7f040012;

        public static final int ralnevan_error_403=0x7f040013;

        public static final int ralnevan_error_404=0x7f040014;

        public static final int ralnevan_error_50001=0x7f040032;

        public static final int ralnevan_error_50002=0x7f040033;

        public static final int ralnevan_error_60001=0x7f040034;

        public static final int ralnevan_error_60002=0x7f040035;

        public static final int ralnevan_error_70001=0x7f040036;

        public static final int ralnevan_error_70002=0x7f040037;

        public static final int ralnevan_error_70003=0x7f040038;

        public static final int ralnevan_error_70004=0x7f040039;

        public static final int ralnevan_error_70005=0x7f04003a;

        public static final int ralnevan_error_70006=0x7f04003b;

        public static final int ralnevan_error_70007=0x7f04003c;

        public static final int ralnevan_error_70008=0x7f04003d;

        public static final int ralnevan_error_70009=0x7f04003e;

        public static final int ralnevan_error_80001=0x7f04003f;

        public static final int ralnevan_error_80002=0x7f040040;

        public static final int ralnevan_error_90001=0x7f040041;

        public static final int ralnevan_invalid_server_mode=0x7f040007;

        public static final int ralnevan_loading_experience=0x7f04000c;

        public static final int ralnevan_notification_id_purchase_complete=0x7f040003;

        public static final int ralnevan_ok=0x7f040008;

        public static final int ralnevan_retry_timer_mins=0x7f040049;

        public static final int ralnevan_sdkVersion=0x7f040000;

        public static final int ralnevan_supportedLanguages=0x7f040001;
    }

    public static final class layout {
        public static final int ralnevan_notification_largeicon=0x7f03000f;

        public static final int ralnevan_notification_normal=0x7f030010;
    }

    public static final class id {
        public static final int layout=0x7f05001b;

        public static final int ralnevan_notification_image=0x7f05001c;

        public static final int ralnevan_notification_text=0x7f05001f;

        public static final int ralnevan_notification_time=0x7f05001e;

        public static final int ralnevan_notification_title=0x7f05001d;

        public static final int top_layout=0x7f050020;
    }

    public static final class drawable {
        public static final int ralnevan_bank_coin=0x7f020020;

        public static final int ralnevan_coin_white=0x7f020021;

        public static final int ralnevan_community_basic=0x7f020022;

        public static final int ralnevan_community_basic_down=0x7f020023;

        public static final int ralnevan_community_blue=0x7f020024;

        public static final int ralnevan_community_blue_down=0x7f020025;

        public static final int ralnevan_community_dark=0x7f020026;

        public static final int ralnevan_community_dark_down=0x7f020027;

        public static final int ralnevan_community_gray=0x7f020028;

        public static final int ralnevan_community_gray_down=0x7f020029;

        public static final int ralnevan_notification_badge_n_community=0x7f02002a;
    }
}
