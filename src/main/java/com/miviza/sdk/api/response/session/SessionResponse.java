/*
 * Gson model of the session reply, filled by reflection from snake_case keys, with nested static
 * classes matching nested JSON objects. Every field is a reference type, so any absent key leaves
 * null rather than a default. OpenKeyManager reads mobileKeyStatusId and the lock vendor title,
 * and saves the whole object as JSON. Only the key status and the guest email can be changed after
 * parsing.
 */
package com.miviza.sdk.api.response.session;

import com.google.gson.annotations.SerializedName;

/**
 * The guest's booking as returned by the session call (GET api/sdk/guest/v2/session).
 */
public class SessionResponse {
    /**
     * Boxed, so a reply without the key yields null rather than false.
     */
    @SerializedName("success")
    private Boolean success;
    /**
     * When null, OpenKeyManager.initialize reports "Session not found".
     */
    @SerializedName("data")
    private Data data;

    public Boolean getSuccess() { return success; }
    public Data getData() { return data; }

    public static class Data {
        @SerializedName("id")
        private Integer id;
        @SerializedName("hotel_id")
        private Integer hotelId;
        @SerializedName("guest_id")
        private Integer guestId;
        @SerializedName("parent_session_id")
        private Integer parentSessionId;
        /** Below 3 no key yet, 3 issued. */
        @SerializedName("mobile_key_status_id")
        private Integer mobileKeyStatusId;
        /** UTC date and time. */
        @SerializedName("check_out")
        private String checkOut;
        @SerializedName("hotel")
        private Hotel hotel;
        @SerializedName("hotel_room")
        private HotelRoom hotelRoom;
        @SerializedName("guest")
        private Guest guest;

        public Integer getId() { return id; }
        public Integer getHotelId() { return hotelId; }
        public Integer getGuestId() { return guestId; }
        public Integer getParentSessionId() { return parentSessionId; }
        public Integer getMobileKeyStatusId() { return mobileKeyStatusId; }
        /**
         * OpenKeyManager keeps this object cached, so a status set here is seen by its next
         * initialize check. The saved JSON changes only on the next successful authenticate.
         */
        public void setMobileKeyStatusId(Integer mobileKeyStatusId) { this.mobileKeyStatusId = mobileKeyStatusId; }
        public String getCheckOut() { return checkOut; }
        public Hotel getHotel() { return hotel; }
        public HotelRoom getHotelRoom() { return hotelRoom; }
        public Guest getGuest() { return guest; }
    }

    /**
     * The hotel block, whose lock vendor model decides which lock module OpenKeyManager uses.
     */
    public static class Hotel {
        @SerializedName("id")
        private Integer id;
        @SerializedName("country_id")
        private Integer countryId;
        @SerializedName("name")
        private String name;
        @SerializedName("phone")
        private String phone;
        @SerializedName("review_url")
        private String reviewUrl;
        @SerializedName("timezone")
        private String timezone;
        /**
         * If this or anything below it is null, OpenKeyManager selects OKModuleManager.
         */
        @SerializedName("lock_vendor_model")
        private LockVendorModel lockVendorModel;

        public Integer getId() { return id; }
        public Integer getCountryId() { return countryId; }
        public String getName() { return name; }
        public String getPhone() { return phone; }
        public String getReviewUrl() { return reviewUrl; }
        public String getTimezone() { return timezone; }
        public LockVendorModel getLockVendorModel() { return lockVendorModel; }
    }

    /**
     * Text and a video URL provided per lock vendor, along with the vendor itself.
     */
    public static class LockVendorModel {
        @SerializedName("video_url")
        private String videoUrl;
        @SerializedName("key_screen_phrase")
        private String keyScreenPhrase;
        @SerializedName("stay_screen_phrase")
        private String stayScreenPhrase;
        @SerializedName("lock_vendor")
        private LockVendor lockVendor;

        public String getVideoUrl() { return videoUrl; }
        public String getKeyScreenPhrase() { return keyScreenPhrase; }
        public String getStayScreenPhrase() { return stayScreenPhrase; }
        public LockVendor getLockVendor() { return lockVendor; }
    }

    public static class LockVendor {
        /** "OKC" for the okmobilekeysdk module, any other for okmodule. */
        @SerializedName("title")
        private String title;

        /**
         * Compared by OpenKeyManager after uppercasing, so letter case does not matter.
         */
        public String getTitle() { return title; }
    }

    /**
     * The booked room, which has a title and a guest limit.
     */
    public static class HotelRoom {
        @SerializedName("title")
        private String title;
        @SerializedName("guests_limit")
        private Integer guestsLimit;

        public String getTitle() { return title; }
        public Integer getGuestsLimit() { return guestsLimit; }
    }

    public static class Guest {
        @SerializedName("first_name")
        private String firstName;
        @SerializedName("last_name")
        private String lastName;
        @SerializedName("email")
        private String email;

        public String getFirstName() { return firstName; }
        public String getLastName() { return lastName; }
        public String getEmail() { return email; }
        /**
         * The only guest field that can be changed after parsing.
         */
        public void setEmail(String email) { this.email = email; }
    }
}
