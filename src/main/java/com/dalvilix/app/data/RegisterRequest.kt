/*
 * Carries sign-up fields; Gson writes bracelet_code, accept_terms and device_name in snake_case,
 * while email and password keep their names.
 */
package com.dalvilix.app.data

import com.google.gson.annotations.SerializedName

data class RegisterRequest(
    val email: String,
    val password: String,
    @SerializedName("bracelet_code") val braceletCode: String = "",
    @SerializedName("accept_terms") val acceptTerms: Boolean = false,
    @SerializedName("device_name") val deviceName: String = "",
)
