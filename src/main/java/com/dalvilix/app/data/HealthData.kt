/*
 * Payload of api/v1/health, mapping snake_case server keys onto camelCase fields.
 */
package com.dalvilix.app.data

import com.google.gson.annotations.SerializedName

/**
 * Both version fields default to 1 and pushConfigured to false.
 */
data class HealthData(
    val status: String = "",
    val app: String = "",
    val time: String = "",
    @SerializedName("api_version") val apiVersion: Int = 1,
    @SerializedName("push_configured") val pushConfigured: Boolean = false,
    @SerializedName("min_app_version") val minAppVersion: Int = 1,
)
