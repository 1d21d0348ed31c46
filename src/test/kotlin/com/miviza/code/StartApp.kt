/*
 * Puts the backend's URL in the backend.url system property and builds LauncherActivity through
 * create, start, resume and visible. It captures the screen, then moves the fake clock 3 s so work
 * posted with a delay, such as leaving the splash, runs before the second capture. The backend is
 * stopped in finally, so it stops even when the activity fails.
 */
package com.miviza.code

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.Backend
import com.miviza.code.ui.activities.LauncherActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/** The host's part of starting the app: the backend stand-in, then LauncherActivity on the main looper.
 *  Prints each screen's text and writes a PNG of it under target/screens/. Run: mvn -q test -Dtest=StartApp */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val backend = Backend.start(0)
        System.setProperty("backend.url", backend.baseUrl())
        try {
            val activity = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
            show(activity, "splash")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            show(activity, "after-splash")
        } finally {
            backend.stop()
        }
    }

    private fun show(activity: Activity, name: String) {
        val root = activity.window.decorView
        println("== ${activity.javaClass.simpleName} ($name)")
        texts(root).forEach { println("  $it") }
        // Bitmap.createBitmap rejects a width or height of 0, which a view that has not been laid
        // out would report.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // mkdirs creates target/screens on the first run.
        val file = File("target/screens/$name.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  -> $file")
    }

    /**
     * A view that is not VISIBLE is dropped with its whole subtree, and blank texts are left out.
     */
    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is TextView && v.text.isNotBlank() -> listOf(v.text.toString())
        else -> emptyList()
    }
}
