package com.ralnevan.ww.a1257.Dot_Android;

public final class R {
    public static final class styleable {
        public static final int com_facebook_friend_picker_fragment_multi_select=0;

        public static final int[] com_facebook_friend_picker_fragment={
            0x7f010007
        };

        public static final int com_facebook_login_view_confirm_logout=0;

        public static final int com_facebook_login_view_fetch_user_info=1;

        public static final int com_facebook_login_view_login_text=2;

        public static final int com_facebook_login_view_logout_text=3;

        public static final int[] com_facebook_login_view={
            0x7f01000c, 0x7f01000d, 0x7f01000e, 0x7f01000f
        };

        public static final int com_facebook_picker_fragment_show_pictures=0;

        public static final int com_facebook_picker_fragment_extra_fields=1;

        public static final int com_facebook_picker_fragment_show_title_bar=2;

        public static final int com_facebook_picker_fragment_title_text=3;

        public static final int com_facebook_picker_fragment_done_button_text=4;

        public static final int com_facebook_picker_fragment_title_bar_background=5;

        public static final int com_facebook_picker_fragment_done_button_background=6;

        public static final int[] com_facebook_picker_fragment={
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
            0x7f010004, 0x7f010005, 0x7f010006
        };

        public static final int com_facebook_place_picker_fragment_radius_in_meters=0;

        public static final int com_facebook_place_picker_fragment_results_limit=1;

        public static final int com_facebook_place_picker_fragment_search_text=2;

        public static final int com_facebook_place_picker_fragment_show_search_box=3;

        public static final int[] com_facebook_place_picker_fragment={
            0x7f010008, 0x7f010009, 0x7f01000a, 0x7f01000b
        };

        public static final int com_facebook_profile_picture_view_preset_size=0;

        public static final int com_facebook_profile_picture_view_is_cropped=1;

        public static final int[] com_facebook_profile_picture_view={
            0x7f010010, 0x7f010011
        };
    }
    public static final class style {
        public static final int com_facebook_loginview_default_style=0x7f080000;
        public static final int com_facebook_loginview_silver_style=0x7f080001;
    }

    public static final class string {
        public static final int _ad_CCServerAppKey=0x7f040079;

        public static final int _ad_ChartBoostAppId=0x7f04007a;

        public static final int _ad_ChartBoostAppSignature=0x7f04007b;

        public static final int _ad_KochavaCampaignId=0x7f04007c;

        public static final int apiEndpoint=0x7f040067;

        public static final int app_name=0x7f040063;

        public static final int authorizeAPIPath=0x7f040064;

        public static final int clientContentDirectoryPath=0x7f040068;

        public static final int com_facebook_choose_friends=0x7f040059;

        public static final int com_facebook_dialogloginactivity_ok_button=0x7f04004a;

        public static final int com_facebook_internet_permission_error_message=0x7f04005d;

        public static final int com_facebook_internet_permission_error_title=0x7f04005c;

        public static final int com_facebook_loading=0x7f04005b;

        public static final int com_facebook_loginview_cancel_action=0x7f040050;

        public static final int com_facebook_loginview_log_in_button=0x7f04004c;

        public static final int com_facebook_loginview_log_out_action=0x7f04004f;

        public static final int com_facebook_loginview_log_out_button=0x7f04004b;

        public static final int com_facebook_loginview_logged_in_as=0x7f04004d;

        public static final int com_facebook_loginview_logged_in_using_facebook=0x7f04004e;

        public static final int com_facebook_logo_content_description=0x7f040051;

        public static final int com_facebook_nearby=0x7f04005a;

        public static final int com_facebook_picker_done_button_text=0x7f040058;

        public static final int com_facebook_placepicker_subtitle_catetory_only_format=0x7f040056;

        public static final int com_facebook_placepicker_subtitle_format=0x7f040055;

        public static final int com_facebook_placepicker_subtitle_were_here_only_format=0x7f040057;

        public static final int com_facebook_requesterror_password_changed=0x7f040060;

        public static final int com_facebook_requesterror_permissions=0x7f040062;

        public static final int com_facebook_requesterror_reconnect=0x7f040061;

        public static final int com_facebook_requesterror_relogin=0x7f04005f;

        public static final int com_facebook_requesterror_web_login=0x7f04005e;

        public static final int com_facebook_usersettingsfragment_log_in_button=0x7f040052;

        public static final int com_facebook_usersettingsfragment_logged_in=0x7f040053;

        public static final int com_facebook_usersettingsfragment_not_logged_in=0x7f040054;

        public static final int cookieNameOfTutorialEnd=0x7f04006a;

        public static final int exit_app_message=0x7f040070;

        public static final int exit_app_title=0x7f04006f;

        public static final int facebookApplicationId=0x7f040002;

        public static final int login_to_message=0x7f040076;

        public static final int login_to_title=0x7f040075;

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

        public static final int need_login_message=0x7f040074;

        public static final int need_login_title=0x7f040073;

        public static final int network_error_message=0x7f04006d;

        public static final int network_error_title=0x7f04006c;

        public static final int no_button=0x7f040072;

        public static final int ok_button=0x7f04006e;

        public static final int serverStaticContentUrl=0x7f040069;

        public static final int sessionAPIPath=0x7f040065;

        public static final int session_to_message=0x7f040078;

        public static final int session_to_title=0x7f040077;

        public static final int startPagePath=0x7f040066;

        public static final int supportedLanguages=0x7f04006b;

        public static final int yes_button=0x7f040071;
    }

    public static final class layout {
        public static final int com_facebook_friendpickerfragment=0x7f030000;

        public static final int com_facebook_login_activity_layout=0x7f030001;

        public static final int com_facebook_picker_activity_circle_row=0x7f030002;

        public static final int com_facebook_picker_checkbox=0x7f030003;

        public static final int com_facebook_picker_image=0x7f030004;

        public static final int com_facebook_picker_list_row=0x7f030005;

        public static final int com_facebook_picker_list_section_header=0x7f030006;

        public static final int com_facebook_picker_search_box=0x7f030007;

        public static final int com_facebook_picker_title_bar=0x7f030008;

        public static final int com_facebook_picker_title_bar_stub=0x7f030009;

        public static final int com_facebook_placepickerfragment=0x7f03000a;

        public static final int com_facebook_placepickerfragment_list_row=0x7f03000b;

        public static final int com_facebook_usersettingsfragment=0x7f03000c;

        public static final int game_splash=0x7f03000d;

        public static final int main=0x7f03000e;
        public static final int ralnevan_notification_largeicon=0x7f03000f;

        public static final int ralnevan_notification_normal=0x7f030010;
    }

    public static final class id {
        public static final int BootProgressArea=0x7f050019;

        public static final int com_facebook_login_activity_progress_bar=0x7f050005;

        public static final int com_facebook_picker_activity_circle=0x7f050004;

        public static final int com_facebook_picker_checkbox=0x7f050007;

        public static final int com_facebook_picker_checkbox_stub=0x7f05000b;

        public static final int com_facebook_picker_divider=0x7f05000f;

        public static final int com_facebook_picker_done_button=0x7f05000e;

        public static final int com_facebook_picker_image=0x7f050008;

        public static final int com_facebook_picker_list_section_header=0x7f05000c;

        public static final int com_facebook_picker_list_view=0x7f050003;

        public static final int com_facebook_picker_profile_pic_stub=0x7f050009;

        public static final int com_facebook_picker_row_activity_circle=0x7f050006;

        public static final int com_facebook_picker_title=0x7f05000a;

        public static final int com_facebook_picker_title_bar=0x7f050011;

        public static final int com_facebook_picker_title_bar_stub=0x7f050010;

        public static final int com_facebook_picker_top_bar=0x7f05000d;

        public static final int com_facebook_placepickerfragment_search_box_stub=0x7f050012;

        public static final int com_facebook_usersettingsfragment_login_button=0x7f050017;

        public static final int com_facebook_usersettingsfragment_logo_image=0x7f050015;

        public static final int com_facebook_usersettingsfragment_profile_name=0x7f050016;

        public static final int gamesplashbg=0x7f050018;

        public static final int large=0x7f050002;

        public static final int layout=0x7f05001b;

        public static final int ralnevan_notification_image=0x7f05001c;

        public static final int ralnevan_notification_text=0x7f05001f;

        public static final int ralnevan_notification_time=0x7f05001e;

        public static final int ralnevan_notification_title=0x7f05001d;

        public static final int normal=0x7f050001;

        public static final int picker_subtitle=0x7f050014;

        public static final int search_box=0x7f050013;

        public static final int small=0x7f050000;

        public static final int startup_spinner=0x7f05001a;

        public static final int top_layout=0x7f050020;
    }

    public static final class drawable {
        public static final int com_facebook_button_check=0x7f020000;

        public static final int com_facebook_button_check_off=0x7f020001;

        public static final int com_facebook_button_check_on=0x7f020002;

        public static final int com_facebook_button_grey_focused=0x7f020003;

        public static final int com_facebook_button_grey_normal=0x7f020004;

        public static final int com_facebook_button_grey_pressed=0x7f020005;

        public static final int com_facebook_close=0x7f020006;

        public static final int com_facebook_icon=0x7f020007;

        public static final int com_facebook_list_divider=0x7f020008;

        public static final int com_facebook_list_section_header_background=0x7f020009;

        public static final int com_facebook_loginbutton_blue=0x7f02000a;

        public static final int com_facebook_loginbutton_blue_focused=0x7f02000b;

        public static final int com_facebook_loginbutton_blue_normal=0x7f02000c;

        public static final int com_facebook_loginbutton_blue_pressed=0x7f02000d;

        public static final int com_facebook_loginbutton_silver=0x7f02000e;

        public static final int com_facebook_logo=0x7f02000f;

        public static final int com_facebook_picker_item_background=0x7f020010;

        public static final int com_facebook_picker_list_focused=0x7f020011;

        public static final int com_facebook_picker_list_longpressed=0x7f020012;

        public static final int com_facebook_picker_list_pressed=0x7f020013;

        public static final int com_facebook_picker_list_selector=0x7f020014;

        public static final int com_facebook_picker_list_selector_background_transition=0x7f020015;

        public static final int com_facebook_picker_list_selector_disabled=0x7f020016;

        public static final int com_facebook_picker_top_button=0x7f020017;

        public static final int com_facebook_place_default_icon=0x7f020018;

        public static final int com_facebook_profile_default_icon=0x7f020019;

        public static final int com_facebook_profile_picture_blank_portrait=0x7f02001a;

        public static final int com_facebook_profile_picture_blank_square=0x7f02001b;

        public static final int com_facebook_top_background=0x7f02001c;

        public static final int com_facebook_top_button=0x7f02001d;

        public static final int com_facebook_usersettingsfragment_background_gradient=0x7f02001e;

        public static final int icon=0x7f02001f;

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

    public static final class dimen {
        public static final int com_facebook_loginview_height=0x7f070007;

        public static final int com_facebook_loginview_padding_bottom=0x7f070005;

        public static final int com_facebook_loginview_padding_left=0x7f070002;

        public static final int com_facebook_loginview_padding_right=0x7f070003;

        public static final int com_facebook_loginview_padding_top=0x7f070004;

        public static final int com_facebook_loginview_text_size=0x7f070008;

        public static final int com_facebook_loginview_width=0x7f070006;

        public static final int com_facebook_profilepictureview_preset_size_large=0x7f07000b;

        public static final int com_facebook_profilepictureview_preset_size_normal=0x7f07000a;

        public static final int com_facebook_profilepictureview_preset_size_small=0x7f070009;

        public static final int com_facebook_usersettingsfragment_profile_picture_height=0x7f070001;

        public static final int com_facebook_usersettingsfragment_profile_picture_width=0x7f070000;
    }

    public static final class color {
        public static final int com_facebook_blue=0x7f060000;

        public static final int com_facebook_loginview_text_color=0x7f060004;

        public static final int com_facebook_usersettingsfragment_connected_shadow_color=0x7f060002;

        public static final int com_facebook_usersettingsfragment_connected_text_color=0x7f060001;

        public static final int com_facebook_usersettingsfragment_not_connected_text_color=0x7f060003;
    }

    public static final class attr {
        public static final int confirm_logout=0x7f01000c;

        public static final int done_button_background=0x7f010006;
        public static final int done_button_text=0x7f010004;
        public static final int extra_fields=0x7f010001;
        public static final int fetch_user_info=0x7f01000d;
        public static final int is_cropped=0x7f010011;
        public static final int login_text=0x7f01000e;

        public static final int logout_text=0x7f01000f;

        public static final int multi_select=0x7f010007;

        public static final int preset_size=0x7f010010;

        public static final int radius_in_meters=0x7f010008;

        public static final int results_limit=0x7f010009;

        public static final int search_text=0x7f01000a;

        public static final int show_pictures=0x7f010000;

        public static final int show_search_box=0x7f01000b;

        public static final int show_title_bar=0x7f010002;

        public static final int title_bar_background=0x7f010005;

        public static final int title_text=0x7f010003;
    }

    public static final class array {
        public static final int bootModeCDNRoot=0x7f090003;
        public static final int bootModeGameServers=0x7f090001;

        public static final int bootModeIsRalnevanSandbox=0x7f090002;

        public static final int bootModes=0x7f090000;

        public static final int consumerkey_product=0x7f090005;

        public static final int consumerkey_sandbox=0x7f090004;
    }
}
