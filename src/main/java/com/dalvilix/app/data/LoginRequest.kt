/*
 * Login body, where deviceName defaults to empty and is sent as device_name.
 */
package com.dalvilix.app.data

import com.google.gson.annotations.SerializedName

data class LoginRequest(
    val email: String,
    val password: String,
    @SerializedName("device_name") val deviceName: String = "",
)
