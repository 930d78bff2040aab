package com.dalvilix.app.data

import com.google.gson.annotations.SerializedName

// --- Auth ---

data class AuthData(
    val token: String = "",
    @SerializedName("expires_at") val expiresAt: String = "",
    val user: UserDto = UserDto(),
    @SerializedName("pending_activation") val pendingActivation: Boolean = false,
    @SerializedName("has_profiles") val hasProfiles: Boolean = false,
    val bracelet: BraceletPreview? = null,
)
