/*
 * Request body for device registration and unregistration, sent with snake_case keys and platform
 * defaulting to "android".
 */
package com.dalvilix.app.data

import com.google.gson.annotations.SerializedName

data class DeviceRequest(
    @SerializedName("fcm_token") val fcmToken: String = "",
    @SerializedName("device_id") val deviceId: String = "",
    val platform: String = "android",
    @SerializedName("app_version") val appVersion: String = "",
)
