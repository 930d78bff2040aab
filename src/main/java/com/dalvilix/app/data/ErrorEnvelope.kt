/*
 * Failed-response shape, with success defaulting to false and an empty ApiError.
 */
package com.dalvilix.app.data

data class ErrorEnvelope(
    val success: Boolean = false,
    val error: ApiError = ApiError(),
)
