/*
 * Checks how apiCall turns each way a request can end into either the envelope's data or an
 * ApiException that carries a code, a message, a status and an auth flag. Each test hands apiCall
 * a suspend block that either throws or returns an envelope. The failure helper runs that block on
 * a blocking coroutine and returns the exception it raised. Cancellation is the one case that must
 * escape unchanged.
 */
package com.dalvilix.app

import com.dalvilix.app.data.ApiEnvelope
import com.dalvilix.app.data.ApiError
import com.dalvilix.app.data.ApiException
import com.dalvilix.app.data.apiCall
import com.google.gson.Gson
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response
import java.io.IOException

class ApiCallTest {
    private val gson = Gson()

    /**
     * The AssertionError is thrown inside the try but is not an ApiException, so it passes through
     * the catch and fails the test whenever apiCall returns instead of throwing.
     */
    private fun failure(block: suspend () -> ApiEnvelope<String>): ApiException = try {
        runBlocking { apiCall(gson, block) }
        throw AssertionError("apiCall returned")
    } catch (e: ApiException) {
        e
    }

    /**
     * Builds a Retrofit error response with the given status and a JSON-typed body, so apiCall
     * sees the same HttpException a failed call would raise.
     */
    private fun http(status: Int, body: String) =
        HttpException(Response.error<Any>(status, body.toResponseBody("application/json".toMediaType())))

    @Test fun httpErrorsUseTheEnvelopeOrFallBackToTheStatus() {
        val envelope = failure { throw http(409, """{"success":false,"error":{"code":"bracelet_taken","message":"Ya activada."}}""") }
        assertEquals(listOf("bracelet_taken", "Ya activada.", "409"), listOf(envelope.code, envelope.message, "${envelope.status}"))
        assertFalse(envelope.isAuthError)

        // An HTML body yields no envelope, so the code and message come from the status alone:
        // status 500 gives "http_500" and "Error del servidor (500).".
        val html = failure { throw http(500, "<html>Bad gateway</html>") }
        assertEquals("http_500", html.code)
        assertEquals("Error del servidor (500).", html.message)

        // A 401 with an empty body is still flagged as an auth error, so the status alone is
        // enough to set the flag.
        assertTrue(failure { throw http(401, "") }.isAuthError)
    }

    @Test fun networkFailureIsNotAnAuthError() {
        val e = failure { throw IOException("reset") }
        assertEquals("network", e.code)
        assertEquals(0, e.status)
        assertFalse(e.isAuthError)
    }

    @Test fun cancellationIsRethrownNotTurnedIntoAnApiError() {
        assertThrows(CancellationException::class.java) {
            runBlocking { apiCall<String>(gson) { throw CancellationException("screen closed") } }
        }
    }

    @Test fun unsuccessfulOrEmptyEnvelopesFail() {
        val refused = failure { ApiEnvelope(success = false, error = ApiError("token_invalid", "Token no válido.")) }
        assertEquals("Token no válido.", refused.message)
        assertTrue(refused.isAuthError)
        assertEquals("error", failure { ApiEnvelope(success = false) }.code)
        // A success flag with no data is still a failure, with its own code, so callers can rely
        // on non-null data.
        assertEquals("empty_response", failure { ApiEnvelope(success = true) }.code)
        assertEquals("ok", runBlocking { apiCall(gson) { ApiEnvelope(success = true, data = "ok") } })
    }
}
