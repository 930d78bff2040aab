package com.dalvilix.app.data

/** Contrato estándar del backend: siempre llega envuelto así. */
data class ApiEnvelope<T>(
    val success: Boolean = false,
    val data: T? = null,
    val error: ApiError? = null,
)
