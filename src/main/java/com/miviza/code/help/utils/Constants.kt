/*
 * Gathers the app's fixed strings and numbers in one object: key strings for extras and
 * preferences, asset and web addresses, phone-number strings and sample hotel details. A few
 * members are vars, not consts, so they act as process-wide flags that any code can read and
 * change; they return to their starting values whenever the process restarts.
 */
package com.miviza.code.help.utils

object Constants {
    const val IS_HEADER_WEBVIEW = "is_header_webview"
    const val IS_BACK_WEBVIEW = "is_back_webview"
    const val IS_BTN_VISIBLE = "is_btn_visible"
    const val IS_FROM_FEEDBACK = "is_from_feedback"
    const val URL = "url"
    const val FROM_KEYACTIVE = "from_keyactives"
    const val MESSENGER_TITLE = "messenger_title"
    const val IS_NOTIFICATION = "is_notification"
    const val IS_PATTERN_ENABLED = "is_pattern_enabled"
    /**
     * A var, unlike the consts around it, so the 5 can be changed at run time and is not inlined
     * into callers.
     */
    var PATTERN_COUNT = 5
    const val PATTERN_SHA = "pattern_sha"


    const val DEV_UUID = "YOUR_APP_UUID"
    const val LIVE_UUID = "YOUR_APP_UUID"
    const val PUSHER_ID_DEV = "YOUR_PUSHER_ID"
    const val PUSHER_ID_LIVE = "YOUR_PUSHER_ID"
    const val COUNTRY_ID = 38

    const val INTENT_EXTRAS = "intent_extras"
    const val RECOVERY_CODE = "recovery_code"
    const val RECOVERY_FROM = "recovery_from"
    const val STATE = "state"
    const val CITY = "city"
    const val AUTH_TOKEN = "auth_token"
    const val TEMP_TOKEN = "temp_token"
    const val HOTEL_ID = "hotel_id"
    const val HOTEL_IMG_URL = "lodge_img_url"
    const val HOTEL_INFO = "lodge_info"
    const val HOTEL_NAME = "lodge_name"
    const val HOTEL_PHONE = "lodge_phone"
    const val MAP_IMAGE_LIST = "is_map_img_list"
    const val MAP_IMAGE_POS = "is_map_img_pos"
    const val OKC_ROOM_LIST = "okc_room_list"

    const val URL_TERMS = "file:///android_asset/terms.html"
    const val URL_POLICY = "file:///android_asset/policy.html"

    const val SUPPORT_CONTACT = "+15550100001"

    const val HOTEL_TEXT_NUMBER = "+15550100002"
    const val REVIEW_URL = "review_url"
    const val IS_REVIEW_URL = "is_REVIEW_URL"
    /**
     * Both checkout flags start false and live only in memory; nothing here saves them.
     */
    var IS_CHECKED_OUT = false
    var IS_MANUAL_CHECK_OUT = false

    const val BASE_URL = "https://connector.example"

    const val IS_KEY_EXPIRE_DIALOG = "expire_dilog_visible"

        const val COUNTRY_ID_PROMOTION = "COUNTRY_ID_PROMOTION"
        const val ERROR_MSG = "error_msg"
        const val ERROR_TITLE = "error_title"
        const val IS_ISO = "is_iso"
        const val ANDROID = "Android"
        const val BOOKING = "booking"
        const val BOOKING_NOT_FOUND = "booking_not_found"
    const val IS_FOR_CALL = "is_for_call"
        const val DEVICE_HAVE_KEY = "device_have_key"
        /**
         * Plain Int values, unlike the string keys around them.
         */
        const val LOCK_SIDE_MENU = 1
        const val UNLOCK_SIDE_MENU = 0

    const val H_NAME = "Sample Lodge"
    const val H_ADDRESS = "1 Example Road, Sampletown, Canada A1A 1A1"
    const val H_PHONE = "+15550100001"
    const val H_IMAGE =
        "https://images.example/sample-lodge.jpg"


    const val WEBSITE = "https://www.sample-lodge.example/"

    const val WEBSITE_GET_TO_KNOW =
        "https://www.sample-lodge.example/"

    // PREFERENCE KEYS
    const val LOGGED_IN_PHONE = "logged_in_phone"
    const val PHONE_NUMBER = "phone_number"

    const val GUEST_NAME = "guest_name"
    const val GUEST_EMAIL = "guest_email"
    const val GUEST_ID = "guest_id"
    const val BOOKED_HOTEL_ID = "BOOKED_hotel_id"
    const val BOOKED_HOTEL_COUNTRY_ID = "BOOKED_hotel_country_id"

    const val SDK_TOKEN = "sdk_token"
    const val PARENT_SESSION_ID = "parent_session_id"
    const val SESSION_ID = "session_id"
    const val GUEST_LIMIT = "guest_limit"
    /**
     * NotificationHelper.createNotification overwrites this with each notification's type, or "0"
     * when that type is null; it is stored as a String.
     */
    var NOTIFICATION_TYPE = "0"

    const val WIFI_INFO = "wifi_info"
    /**
     * Starts false on each process start and is kept only in memory, like
     * IS_DASHBOARD_ONCREATE_CALLED below.
     */
    var IS_CREATE_SESSION_ALREADY_HIT = false

    const val HAVE_KEY = "have_key"
    var IS_DASHBOARD_ONCREATE_CALLED = false
    const val IS_PUSHER_SUBSCRIBED_ANNOUNCEMENT = "pusher_subscribed_announcement"
    const val FULL_IMG_ADAPTER_TYPE = "img_adapter_type"
    const val VIDEO_URL = "video_url"
}
