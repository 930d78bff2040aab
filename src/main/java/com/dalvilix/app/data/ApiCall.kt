package com.dalvilix.app.data

import com.google.gson.Gson
import kotlinx.coroutines.CancellationException
import retrofit2.HttpException
import java.io.IOException

/**
 * Ejecuta una llamada Retrofit y desenvuelve el contrato `{success,data,error}`,
 * convirtiendo cualquier falla (HTTP no-2xx, red, sobre con success=false) en una
 * [ApiException] legible.
 */
suspend fun <T> apiCall(gson: Gson, block: suspend () -> ApiEnvelope<T>): T {
    val envelope = try {
        block()
    } catch (e: HttpException) {
        val raw = try { e.response()?.errorBody()?.string().orEmpty() } catch (_: Exception) { "" }
        // An unreadable or non-JSON body gives null, so the code falls back to "http_<status>",
        // e.g. "http_500".
        val parsed = try { gson.fromJson(raw, ErrorEnvelope::class.java) } catch (_: Throwable) { null }
        val code = parsed?.error?.code?.takeIf { it.isNotBlank() } ?: "http_${e.code()}"
        val message = parsed?.error?.message?.takeIf { it.isNotBlank() } ?: "Error del servidor (${e.code()})."
        throw ApiException(code, message, status = e.code())
    } catch (e: IOException) {
        // Status stays 0 here, so isAuthError is false for network failures.
        throw ApiException("network", "Sin conexión. Revisa tu internet.")
    } catch (e: ApiException) {
        throw e
    } catch (e: CancellationException) {
        // A cancelled caller (a closed screen, a stopped worker) stays cancelled, not an API error.
        throw e
    } catch (e: Exception) {
        throw ApiException("unexpected", e.message ?: "Ocurrió un error inesperado.")
    }

    if (!envelope.success) {
        val code = envelope.error?.code?.takeIf { it.isNotBlank() } ?: "error"
        val message = envelope.error?.message?.takeIf { it.isNotBlank() } ?: "Ocurrió un error inesperado."
        throw ApiException(code, message)
    }
    // A successful envelope with null data is still a failure.
    return envelope.data ?: throw ApiException("empty_response", "El servidor no devolvió datos.")
}
