/*
 * Holds one hotel's full detail record as Gson reads it from JSON, with each property bound to its
 * snake_case key by @SerializedName. Nested types from the search_hotel and hotel_detail packages
 * carry the amenities, country, images, announcements, restaurants, layouts and social links.
 * Times such as check_in, created and modified stay raw strings, and no parsing happens here.
 */
package com.miviza.code.data.modal.hotel_detail

import com.google.gson.annotations.SerializedName
import com.miviza.code.data.modal.search_hotel.Amenity
import com.miviza.code.data.modal.search_hotel.Country
import com.miviza.code.data.modal.search_hotel.HotelImagesItem

/**
 * Every property except hotelSocial has a default, so Kotlin builds no no-argument constructor.
 * Gson then fills the fields by reflection, and any key missing from the JSON leaves its field
 * null rather than taking the Kotlin default. Because deleted is typed Any?, Gson picks its
 * runtime type from the JSON value: a string, a Double for a number, or a map for an object.
 */
data class HotelDetailData(

    @SerializedName("amenities")
    val amenities: List<Amenity>? = null,

    @SerializedName("country")
    val country: Country? = null,

    @SerializedName("address")
    val address: String? = null,

    @SerializedName("booking_url")
    val bookingUrl: String? = null,

    @SerializedName("city")
    val city: String? = null,

    @SerializedName("logo_url")
    val logoUrl: String? = null,

    @SerializedName("timezone")
    val timezone: String? = null,

    @SerializedName("created")
    val created: String? = null,

    @SerializedName("hotel_images")
    val hotelImages: ArrayList<HotelImagesItem>? = null,

    @SerializedName("check_in")
    val checkIn: String? = null,

    @SerializedName("late_check_out")
    val lateCheckOut: String? = null,

    @SerializedName("hotel_announcements")
    val hotelAnnouncements: ArrayList<HotelAnnouncementsItem>? = null,

    @SerializedName("lock_vendor_id")
    val lockVendorId: Int? = null,

    @SerializedName("pms_type_id")
    val pmsTypeId: Int? = null,

    @SerializedName("check_out")
    val checkOut: String? = null,

    @SerializedName("deleted")
    val deleted: Any? = null,

    @SerializedName("name")
    val name: String? = null,

    @SerializedName("modified")
    val modified: String? = null,

    @SerializedName("id")
    val id: Int? = null,

    @SerializedName("state")
    val state: String? = null,

    @SerializedName("phone")
    val phone: String? = null,

    @SerializedName("wifi")
    val wifi: String? = null,

    @SerializedName("review_url")
    val reviewUrl: String? = null,

    @SerializedName("manager_phone")
    val managerPhone: String? = null,

    @SerializedName("manager_email")
    val managerEmail: String? = null,

    @SerializedName("manager_title")
    val managerTitle: String? = null,

    @SerializedName("hotel_restaurants")
    val hotelRestaurants: ArrayList<HotelRestaurantsItem>? = null,

    @SerializedName("hotel_layouts")
    val hotelLayouts: ArrayList<HotelLayout>? = null,

    @SerializedName("app_id")
    val appId: Int? = null,

    @SerializedName("hotel_social")
    val hotelSocial: HotelSocial,
    @SerializedName("country_id")
    val countryId: Int? = null
)
