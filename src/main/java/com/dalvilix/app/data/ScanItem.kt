package com.dalvilix.app.data

import com.google.gson.annotations.SerializedName

/** One scan event. */
data class ScanItem(
    val id: Int = 0,
    @SerializedName("qr_code") val qrCode: String = "",
    @SerializedName("profile_uuid") val profileUuid: String = "",
    @SerializedName("profile_name") val profileName: String = "",
    @SerializedName("scanned_at") val scannedAt: String = "",
    val device: String = "",
    val latitude: Double? = null,
    val longitude: Double? = null,
    @SerializedName("accuracy_m") val accuracyM: Int? = null,
    @SerializedName("location_source") val locationSource: String? = null,
    @SerializedName("location_city") val locationCity: String? = null,
    @SerializedName("location_region") val locationRegion: String? = null,
    @SerializedName("location_country") val locationCountry: String? = null,
    @SerializedName("location_label") val locationLabel: String? = null,
    @SerializedName("maps_url") val mapsUrl: String? = null,
)
