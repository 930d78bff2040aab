/*
 * Carries two device flags, mapped by Gson, both defaulting to false.
 */
package com.dalvilix.app.data

import com.google.gson.annotations.SerializedName

data class DeviceData(
    val registered: Boolean = false,
    @SerializedName("push_enabled") val pushEnabled: Boolean = false,
)
