/*
 * Defines keys and event names for analytics logging as public static final String constants, so
 * callers refer to a name instead of repeating a literal. Most values are complete event names
 * grouped by screen or flow, two are parameter keys, and a few end in a separator such as "::" or
 * "_". Because the compiler inlines compile-time String constants into each class that uses them,
 * a changed value reaches a caller only after that caller is recompiled.
 */
package com.apps.just4laughs.utils;

public class AnalyticsConstant {
    /**
     * Parameter key, like PAGE_NAME below, rather than an event name.
     */
    public static final String TYPE = "type";
    // use this constant as "key" and the page_name as value
    public static final String PAGE_NAME = "page_name";
    /**
     * Launch and exit events, recorded under different wording from the constant names; the string
     * value, not the field name, is what gets logged.
     */
    public static final String APP_START = "App_Launch";
    public static final String QUITS = "App_Exit";
    /**
     * Success and failure events come in pairs for each request, so a result handler can pick one
     * of the two by outcome.
     */
    public static final String REQUEST_OTP_SUCCESS = "Request_OTP_Success";
    public static final String REQUEST_OTP_FAIL = "Request_OTP_Failed";
    public static final String RESEND_OTP_SUCCESS = "Resend_OTP_Success";
    public static final String RESEND_OTP_FAIL = "Resend_OTP_Failed";
    public static final String ACCOUNT_INIT_SUCCESS = "Verify_OTP_Success";
    public static final String ACCOUNT_INIT_FAILED = "Verify_OTP_Failed";
    public static final String APP_DATA_SUCCESS = "App_Data_Success";
    public static final String APP_DATA_FAILED = "App_Data_Failed";
    public static final String DEVICE_REMOVED = "Device_Removed";
    /**
     * Popup events are split into opened and closed pairs so each display can be matched with its
     * dismissal.
     */
    public static final String LOW_BALANCE_ALERT = "Low_balance_alert_popup";
    public static final String FREE_CREDITS_POPUP_OPENS = "Free_credits_alert_opened";
    public static final String FREE_CREDITS_POPUP_CLOSES = "Free_credits_alert_closed";
    public static final String FREE_CREDITS_USED_POPUP_OPENS = "Free_credits_used_alert_opened";
    public static final String FREE_CREDITS_USED_POPUP_CLOSES = "Free_credits_used_alert_closed";
    public static final String FREE_TRIAL_POPUP = "Free_Trial_Popup_Opened";
    /**
     * Open, skip and buy events for one payment popup; the matching pay-via events for the
     * recharge screen appear further down.
     */
    public static final String CASHFREE_POPUP_OPENED = "Cashfree_Pop_Up_opened";
    public static final String CASHFREE_POPUP_SKIP = "Cashfree_Popup_Skip_clicked";
    public static final String CASHFREE_BUY = "Cashfree_Buy";

    public static final String FREE_TRIAL_POPUP_SKIP = "Free_Trial_pop_up_skip";
    /**
     * Intro screen events, with separate values for checking and unchecking the terms box.
     */
    public static final String INTRO_SCREEN = "Intro_Screen_Opened";
    public static final String INTRO_TNC_CHECKED = "Intro_TnC_Agree_Checked";
    public static final String INTRO_TNC_UNCHECKED = "Intro_TnC_Agree_Unchecked";
    public static final String INTRO_CONTINUE_CLICK = "Intro_Continue_Clicked";
    public static final String LOGIN_SCREEN = "Login_Screen_Opened";
    /**
     * Language change has separate events for the login and OTP menus, so the source screen is
     * carried in the event name itself.
     */
    public static final String LANG_CHANGE_LOGIN_MENU = "Language_change_click_from_Login_menu";
    public static final String LOGIN_VERIFY = "Login_Verify_Click";
    public static final String OTP_SCREEN = "Otp_Screen_Opened";
    public static final String RESEND_OTP_CLICK = "Resend_OTP_Click";
    public static final String LANG_CHANGE_OTP_MENU = "Language_change_click_from_OTP_menu";
    public static final String OTP_VERIFY = "OTP_Verify_Click";
    public static final String HELP_FAQ_SCREEN = "Help_Faq_Opened";
    public static final String CONTACT_US = "Contact_us_opened";
    public static final String ABOUT_US_SCREEN = "About_us_Opened";
    public static final String SEL_LANG_SCREEN = "Select_language_Opened";
    /**
     * Open, submit and cancel events for the language popup on the login screen.
     */
    public static final String LOGIN_SCREEN_LANG_POPUP = "Login_Screen_Select_Language_Popup_Opens";
    public static final String LOGIN_SCREEN_LANG_POPUP_SUBMIT = "Login_Screen_Language_Popup_Submit_Click";
    public static final String LOGIN_SCREEN_LANG_POPUP_CANCEL = "Login_Screen_Language_Popup_Cancel_Click";
    public static final String CONTACT_US_SUBMIT = "Contact_us_submit_click";
    /**
     * Event for a contact-us response whose value came back null, kept apart from the submit
     * click.
     */
    public static final String CONTACT_US_API_RESPONSE_MESSAGE_NULL = "Contact_us_api_response_value_null";
    public static final String RECHARGE_VIA_CALLING = "Recharge_opened_via_calling_screen";
    public static final String CALLING_SCREEN = "Calling_Screen_opened";
    public static final String RECHARGE_SCREEN = "Recharge_Screen_Opened";
    public static final String HOME_SCREEN = "Home_Screen_Opened";
    /**
     * Echo test clicks and user-driven start and stop events; the call-direct value marks calling
     * without running the test first.
     */
    public static final String TEST_CLICK = "Echo_Test_Click";
    public static final String CALL_WITHOUT_TEST = "Call_Direct_Click";
    public static final String START_ECHO_TEST = "Echo_Test_Start_By_User";
    public static final String STOP_ECHO_TEST = "Echo_Test_Stop_By_User";
    /**
     * One event per place a call can be started from: bottom dialog, keypad, recent list or
     * contact list.
     */
    public static final String CALL_FROM_BOTTOM_DIALOG = "Call_From_Bottom_Dialog";
    public static final String CALL_VIA_KEYPAD = "Call_via_Keypad";
    public static final String CALL_VIA_RECENT_LIST = "Call_via_Recent_list";
    public static final String CALL_VIA_CONTACTS_LIST = "Call_via_Contact_list";
    public static final String KEYPAD = "Keypad_Opened";
    public static final String RECENT_LIST_SCREEN = "Recent_List_Opened";
    public static final String CONTACT_LIST_SCREEN = "Contact_List_Opened";
    /**
     * Recharge buy events, one per payment path.
     */
    public static final String RECHARGE_BUY_CLICK_GOOGLE = "Recharge_via_google";
    public static final String RECHARGE_BUY_CLICK_CASHFREE = "Recharge_via_cashfree";
    /**
     * These values end in "::", unlike the complete event names around them, so they read as
     * prefixes rather than whole names.
     */
    public static final String ECHO_TEST_STATE_CHANGE = "Echo_Test_State::";
    public static final String VOICE_ECHO = "Test::";
    public static final String CALL_STATE_CHANGE = "Call_State::";
    /**
     * Events for calls and logins refused before any request is made, for a same-number or
     * invalid-number check.
     */
    public static final String CALL_SAME_NUM_NOT_ALLOWED = "Call_to_same_number_not_allowed";
    public static final String CALL_TO_INAVLID_NUM= "Call_to_Invalid_Num_not_allowed";
    public static final String LOGIN_INVALID_NUM= "Login_Invalid_Number_Entered";
    /**
     * Ends in "::" like the state-change values above, while the plain call error next to it is a
     * complete name.
     */
    public static final String ECHO_CALL_ERROR = "Echo_Call_Error::";
    public static final String CALL_ERROR = "Call_error";
    public static final String CALL_END_USER = "Call_end_by_user";
    /**
     * Store billing outcomes, one event value per result case, so each response can be logged
     * under its own name.
     */
    public static final String GOOGLE_BILLING_ERROR = "Google_Payment_Error";
    public static final String GOOGLE_BILLING_OK = "Google_Payment_OK";
    public static final String TNC_LINK_CLICK = "TNC_Opened";
    public static final String PRIVACY_POLICY_LINK_CLICK = "Privacy_policy_Opened";
    public static final String GOOGLE_FEATURE_NOT_SUPPORTED = "Google_Payment_Feature_Not_Supported";
    public static final String GOOGLE_PAYMENT_FAILED = "Google_Payment_Failed";
    public static final String GOOGLE_SERVICE_DISCONNECTED = "Google_Payment_Service_Disconnected";
    public static final String GOOGLE_SERVICE_UNAVAILABLE = "Google_Payment_Service_Unavailable";
    public static final String GOOGLE_DEVELOPER_ERROR = "Google_Payment_Developer_Error";
    public static final String GOOGLE_ITEM_ALREADY_OWNED = "Google_Payment_Item_Already_Owned";
    public static final String GOOGLE_USER_CANCELED = "Google_Payment_User_Canceled";
    public static final String GOOGLE_SUCCESSFUL_PURCHASE = "Google_SuccessfulL_Purchase";

    /**
     * Final payment status in three states: successful, failed and still in process.
     */
    public static final String COMPLETE_PAYMENT_SUCCESS = "Payment_Successful";
    public static final String COMPLETE_PAYMENT_FAILED = "Payment_Failed";
    public static final String COMPLETE_PAYMENT_INPROCESS = "Payment_In_Process";
    public static final String CLICKED_BRANCH_LINK = "clicked_branch_link";
    /**
     * Install referrer outcomes, one event per result case, followed by the success and failure
     * pair for saving the referrer.
     */
    public static final String LOG_INSTALL_REFERRER_OK = "Install_Referrer_Ok";
    public static final String LOG_INSTALL_REFERRER_FEATURE_NOT_SUPPORTED = "Install_Referrer_feature_not_supported";
    public static final String LOG_INSTALL_REFERRER_DEVELOPER_ERROR = "Install_Referrer_developer_error";
    public static final String LOG_INSTALL_REFERRER_SERVICE_DISCONNECTED = "Install_Referrer_service_disconnected";
    public static final String LOG_INSTALL_REFERRER_SERVICE_UNAVAILABLE = "Install_Referrer_service_unavailable";
    /**
     * More billing outcomes, grouped with the earlier billing values by their shared prefix.
     */
    public static final String GOOGLE_ITEM_BILLING_UNAVAILABLE = "Google_Payment_Item_Billing_Unavailable";
    public static final String GOOGLE_ITEM_UNAVAILABLE = "Google_Payment_Item_Unavailable";
    public static final String GOOGLE_ITEM_NOT_OWNED = "Google_Payment_Item_Not_Owned";
    public static final String LOG_SAVE_REFERRER_API_SUCCESS = "save_Referrer_api_success";
    public static final String LOG_SAVE_REFERRER_API_FAIL = "save_Referrer_api_fail";
    public static final String GOOGLE_SERVICE_TIMEOUT = "Google_Payment_Service_Timeout";
    /**
     * Buy-now click events for the recharge screen and the free trial pack, with a pay-via event
     * for each payment path.
     */
    public static final String RECHARGE_BUY_NOW_CLICK = "Recharge_Buy_Now_Click";
    public static final String FREE_TRIAL_BUY_CLICK_CASHFREE = "Free_trial_pack_pay_via_cashfree";
    public static final String FREE_TRIAL_BUY_CLICK_GOOGLE = "Free_trial_pack_pay_via_google";
    public static final String FREETRIAL_BUY_NOW_CLICKED = "free_trial_pack_buy_clicked";
    /**
     * Screen-open, failure and success events for a web payment screen.
     */
    public static final String GOPAY_WEB_ACTIVITY = "GoPay_Screen_Opened";
    public static final String GOPAY_FAILED = "GoPay_Payment_Failed";
    public static final String GOPAY_SUCCESS = "GoPay_Payment_Success";
    /**
     * Background test events mirror the echo test ones: click, start and stop by user, plus tab
     * selection between background and voice.
     */
    public static final String BACKGROUND_TEST = "BG_Test";
    public static final String START_BG_TEST = "BG_Test_Start_By_User";
    public static final String BACKGROUND_TAB = "Background_Tab_selected";
    public static final String VOICE_TAB = "Voice_Tab_selected";
    public static final String BG_TEST_CLICK = "BG_Test_Click";
    public static final String STOP_BG_TEST = "BG_Test_Stop_By_User";
    /**
     * Events for the games screen, the get-credits click and the VIP pass list and buy click.
     */
    public static final String GAMES_SCREEN = "Games_Screen_Opened";
    public static final String GET_CREDITS_CLICK = "Get_Credits_Click";
    public static final String VIP_PASS_SCREEN = "VIP_Pass_list_Opened";
    public static final String VIP_PASS_CLICKED = "Vip_Pass_Buy_Clicked";
    /**
     * Special top-up pack popup events: opened, closed, closed by user, buy clicks per payment
     * path, and a badge error.
     */
    public static final String IMPULSE_PACK_POPUP = "Special_top_up_pack_popup_opens";
    public static final String IMPULSE_PACK_CLOSE_CLICK = "impulse_pop_up_closed";
    public static final String IMPULSE_PACK_POPUP_CLOSE_BY_USER = "Special_top_up_pack_popup_closed_by_user";
    /**
     * Ends in "_", so it reads as a prefix; the pay-via values after it are complete names.
     */
    public static final String IMPULSE_PACK_BUY_CLICK = "Special_top_up_pack_buy_click_";
    public static final String IMPULSE_PACK_BUY_CLICK_GOOGLE = "Special_top_up_pack_pay_via_google";
    public static final String IMPULSE_PACK_BUY_CLICK_CASHFREE = "Special_top_up_pack_pay_via_cashfree";
    public static final String IMPULSE_BUY_NOW_CLICKED = "impulse_pack_buy_clicked";
    public static final String IMPULSE_PACK_POPUP_BADGE_ERROR = "Special_top_up_pack_badge_error";
    /**
     * Side menu open and invite-friends click events.
     */
    public static final String S_MENU = "Side_Menu_Open";
    public static final String INVITE_FRIENDS = "Invite_friends_clicked";
    /**
     * Events for a failed transaction request and for consuming a purchase.
     */
    public static final String REQUEST_TXN_FAILURE = "Request_Transaction_Failure";
    public static final String CONSUME_PURCHASE = "Consume_purchase";


}
