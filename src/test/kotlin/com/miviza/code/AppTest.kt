package com.miviza.code

import android.os.Looper
import backend.Backend
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf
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

    /** Moves the fake clock (postDelayed runnables). */
    fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
}
