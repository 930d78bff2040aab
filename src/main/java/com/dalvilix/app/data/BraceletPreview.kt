/*
 * A bracelet summary carried optionally in AuthData; Gson maps the JSON key expires_at onto
 * expiresAt, and the other keys match property names.
 */
package com.dalvilix.app.data

import com.google.gson.annotations.SerializedName

data class BraceletPreview(
    val code: String = "",
    val status: String = "",
    val available: Boolean = false,
    val expired: Boolean = false,
    @SerializedName("expires_at") val expiresAt: String? = null,
    val batch: String? = null,
    val color: String? = null,
    val size: String? = null,
)
