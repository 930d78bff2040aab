package com.dalvilix.app

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.dalvilix.app.core.NavigationBus
import com.dalvilix.app.core.ServiceLocator
import com.dalvilix.app.data.CreateProfileRequest
import com.dalvilix.app.data.ProfileDto
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.UUID

/** Starts the API stand-in from stubs/ once per test run (or uses one already listening). */
object Stub {
    const val BASE = "http://127.0.0.1:8787/"
    private val http = OkHttpClient()

    @Synchronized
    fun ensureRunning() {
        if (healthy()) return
        val process = ProcessBuilder("python3", "stubs/server.py", "--port", "8787")
            .redirectErrorStream(true)
            .redirectOutput(File("target/stub-server.log"))
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        repeat(150) { if (healthy()) return; Thread.sleep(100) }
        error("the stub server did not start; see target/stub-server.log")
    }

    private fun healthy() = try {
        http.newCall(Request.Builder().url(BASE + "api/v1/health").build()).execute().use { it.isSuccessful }
    } catch (_: Exception) {
        false
    }

    /** GET with the stored session's token; gives the envelope's data. */
    fun get(path: String): JsonObject {
        val request = Request.Builder().url(BASE + path)
            .header("Authorization", "Bearer ${ServiceLocator.session.token}").build()
        return http.newCall(request).execute().use {
            JsonParser.parseString(it.body!!.string()).asJsonObject.getAsJsonObject("data")
        }
    }

    /** Opens a public page, as a phone scanning the bracelet does: that is a scan. */
    fun visit(url: String): String =
        http.newCall(Request.Builder().url(url).header("User-Agent", "Pixel Test").build()).execute()
            .use { it.body!!.string() }
}

val app: Application get() = ApplicationProvider.getApplicationContext()

/** Fresh state for each test: the server is up, notifications allowed, no pending route. */
fun prepare() {
    Stub.ensureRunning()
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    NavigationBus.consume()
}

/**
 * Compose rule whose effects run on the main thread, as they do in the app: without it the test
 * dispatcher resumes a screen's coroutine on OkHttp's thread, and navigation refuses that thread.
 */
@OptIn(ExperimentalTestApi::class)
fun appComposeRule() = createEmptyComposeRule(effectContext = Dispatchers.Main)

fun uniqueEmail() = "u${UUID.randomUUID().toString().take(12)}@test.example"

/** Registers and logs in a new account through the app's repository. */
fun signUp(email: String = uniqueEmail()): String {
    runBlocking { ServiceLocator.auth.register(email, "Secreta123", "", true) }
    return email
}

private val usedCodes = mutableSetOf<String>()

/** An unassigned, unexpired code from the stub's bracelet list. */
@Synchronized
fun freeCode(): String = (1..20).map { "BRQ-1000-0000-0000-%04d".format(it) }.first { code ->
    code !in usedCodes && runBlocking { ServiceLocator.profiles.previewBracelet(code) }.available
}.also { usedCodes += it }

fun createProfile(name: String, phone: String = "5512345678"): ProfileDto = runBlocking {
    ServiceLocator.profiles.create(CreateProfileRequest(freeCode(), name, bloodType = "O+", emergencyPhone = phone))
}

fun notifications(): NotificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) = waitUntil(15_000) {
    onAllNodes(androidx.compose.ui.test.hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
}

/** Waits for what the server holds, running the main looper (where the app's coroutines resume). */
fun ComposeTestRule.waitForServer(condition: () -> Boolean) = waitUntil(10_000) {
    shadowOf(Looper.getMainLooper()).idle()
    condition()
}

/** Scrolls to the node when it sits in a scrolling column (a fixed one has nothing to scroll). */
private fun SemanticsNodeInteraction.shown() = apply { runCatching { performScrollTo() } }

fun ComposeTestRule.type(label: String, text: String) {
    onNodeWithText(label).shown().performTextInput(text)
}

fun ComposeTestRule.tap(text: String) {
    onNodeWithText(text).shown().performClick()
}
