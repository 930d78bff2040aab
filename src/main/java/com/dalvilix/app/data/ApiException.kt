package com.dalvilix.app.data

/** Error de la API ya aplanado a mensaje legible (español). */
class ApiException(
    val code: String,
    override val message: String,
    val status: Int = 0,
) : Exception(message) {
    /** True cuando el error es de autenticación (HTTP 401 o token no válido). */
    val isAuthError: Boolean get() = status == 401 || code == "unauthenticated" || code == "token_invalid"
}
