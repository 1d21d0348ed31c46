package com.miviza.code.hotel

import android.app.AlertDialog
import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.VideoView
import com.miviza.code.AppTest
import com.miviza.code.R
import com.miviza.code.ui.activities.dashbaord.DashboardActivity
import com.miviza.code.ui.fragments.VideoPlayerFragment
import com.miviza.code.ui.fragments.verification.VerifyPhoneNumberFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class VideoPlayerTest : AppTest() {
    private lateinit var activity: DashboardActivity

    private fun play(url: String): VideoView {
        activity = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        activity.addFragment(VideoPlayerFragment().apply { arguments = Bundle().apply { putString("video_url", url) } }, true)
        assertTrue(idleUntil { activity.supportFragmentManager.findFragmentById(R.id.container) is VideoPlayerFragment })
        return activity.findViewById(R.id.videoPlayerHelp)
    }

    @Test
    fun plainVideoPlaysTapShowsPlayPauseAndTheEndGoesBack() {
        val url = backend.baseUrl() + "media/how-to.mp4"
        val video = play(url)
        val player = shadowOf(video)
        assertEquals(url, player.videoURIString)
        assertTrue(video.isPlaying)
        val control = activity.findViewById<View>(R.id.imgPlayPause)
        assertEquals(View.GONE, control.visibility)
        video.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        assertEquals(View.VISIBLE, control.visibility)
        control.performClick()
        assertFalse(video.isPlaying)
        control.performClick()
        assertTrue(video.isPlaying)
        assertEquals(View.GONE, control.visibility)

        player.onCompletionListener.onCompletion(null)
        assertTrue(idleUntil { activity.supportFragmentManager.findFragmentById(R.id.container) is VerifyPhoneNumberFragment })
    }

    @Test
    fun youTubeLinkWithoutAStreamShowsTheErrorDialog() {
        val video = play(backend.baseUrl() + "youtube.com/watch?v=abcdefghijk")
        val player = shadowOf(video)
        assertTrue(idleUntil { player.onErrorListener != null })
        assertEquals("", player.videoURIString)
        player.onErrorListener.onError(null, 1, 0)
        val dialog = ShadowAlertDialog.getLatestDialog() as AlertDialog
        assertEquals("Video Can't be played.", shadowOf(dialog).message)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is VideoPlayerFragment)
    }
}
