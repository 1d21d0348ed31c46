package com.miviza.code

import android.os.Looper
import backend.Backend
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.miviza.code.help.Preferences
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** Base of the app's tests: the backend stand-in on a free port, with backend.url pointing the app at it. */
abstract class AppTest {
    lateinit var backend: Backend

    @Before
    fun startBackend() {
        // Same port for every test: the app's Retrofit services are built once per sandbox.
        backend = Backend.start(port)
        port = java.net.URI(backend.baseUrl()).port
        System.setProperty("backend.url", backend.baseUrl())
    }

    @After
    fun stopBackend() {
        backend.stop()
        System.clearProperty("backend.url")
    }

    /** Runs the main looper until [done] holds (network replies arrive on it) or 10 s pass. */
    fun idleUntil(done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    companion object { private var port = 0 }

    /** One request to the backend stand-in; the whole JSON reply. */
    fun request(method: String, path: String, auth: String?, body: String?): JsonObject {
        val c = URL(backend.baseUrl() + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        auth?.let { c.setRequestProperty("Authorization", it) }
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        return JsonParser.parseString(c.inputStream.bufferedReader().readText()).asJsonObject
    }

    /** What phone verification saves (tested in SignInTest): the auth token and, with [session], the session token. */
    fun signIn(phone: String, session: Boolean = true): String {
        val temp = request("POST", "guest/v5/guests/code", null, """{"phone":"$phone"}""")
            .getAsJsonObject("data").get("temp_token").asString
        val token = "Token " + request("POST", "guest/v5/guests/verify", null,
            """{"code":"${backend.lastCode(phone)}$temp"}""").getAsJsonObject("data").get("token").asString
        Preferences.prefs!!.saveValue("auth_token", token)
        if (session) Preferences.prefs!!.saveValue("sdk_token",
            request("GET", "guest/v5/guests/session", token, null).getAsJsonObject("data").get("token").asString)
        return token
    }

    /** Moves the fake clock (postDelayed runnables). */
    fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
}
