/*
 * Tests the video player fragment using KeyScreenTest's helpers. The lock video opened from the
 * key screen plays a media path on the test backend; a touch shows the play/pause control, clicks
 * pause and resume playback, and the end of playback returns to the key screen. The second test
 * opens the player on a watch-page link the backend has no stream for, then fires the error
 * listener and checks the dialog it shows.
 */
package com.miviza.code.hotel

import android.app.AlertDialog
import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.VideoView
import com.miviza.code.R
import com.miviza.code.ui.fragments.VideoPlayerFragment
import com.miviza.code.ui.fragments.key_active.KeyActiveFragment
import com.miviza.code.ui.fragments.key_active.KeyScreenTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class VideoPlayerTest : KeyScreenTest() {

    /**
     * Waits for the player fragment, then finds its VideoView through the activity.
     */
    private fun player(): VideoView {
        assertTrue(idleUntil { current() is VideoPlayerFragment })
        return activity.findViewById(R.id.videoPlayerHelp)
    }

    @Test
    fun keyScreenOpensTheLockVideoTapShowsPlayPauseAndTheEndGoesBack() {
        signIn("+15551230002")
        keyScreenWithKey()
        click(R.id.txtLockVideo)
        val video = player()
        val player = shadowOf(video)
        assertEquals(backend.baseUrl() + "media/how-to.mp4", player.videoURIString)
        assertTrue(video.isPlaying)
        val control = activity.findViewById<View>(R.id.imgPlayPause)
        assertEquals(View.GONE, control.visibility)
        // A single ACTION_DOWN is enough to show the control; no ACTION_UP is sent.
        video.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        assertEquals(View.VISIBLE, control.visibility)
        control.performClick()
        assertFalse(video.isPlaying)
        control.performClick()
        assertTrue(video.isPlaying)
        // Resuming playback hides the control again.
        assertEquals(View.GONE, control.visibility)

        // Calls the shadow's completion listener directly, as playback would when it reaches the
        // end.
        player.onCompletionListener.onCompletion(null)
        assertTrue(idleUntil { current() is KeyActiveFragment })
    }

    @Test
    fun youTubeLinkWithoutAStreamShowsTheErrorDialog() {
        startApp()
        val url = backend.baseUrl() + "youtube.com/watch?v=abcdefghijk"
        activity.addFragment(VideoPlayerFragment().apply { arguments = Bundle().apply { putString("video_url", url) } }, true)
        val player = shadowOf(player())
        assertTrue(idleUntil { player.onErrorListener != null })
        // No URI is set on the view yet, so the shadow reports an empty string.
        assertEquals("", player.videoURIString)
        // The error is raised by hand with what 1 and extra 0; the fragment must show the dialog
        // and stay in place.
        player.onErrorListener.onError(null, 1, 0)
        val dialog = ShadowAlertDialog.getLatestDialog() as AlertDialog
        assertEquals("Video Can't be played.", shadowOf(dialog).message)
        assertTrue(current() is VideoPlayerFragment)
    }
}
