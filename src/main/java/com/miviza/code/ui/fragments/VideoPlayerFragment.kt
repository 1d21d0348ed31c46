/*
 * Plays the video whose URL arrives under the "video_url" argument, in a VideoView. YouTube links
 * first go through YouTubeExtractor, and the stream stored at key 22 is played. Other links are
 * played directly. A spinner stays visible until the player is prepared. An error shows a dialog,
 * and the end of the video goes back. Tapping the video shows a play/pause button, which hides
 * again after three seconds if the video is still playing. The lifecycle callbacks pause and
 * restart playback.
 */
package com.miviza.code.ui.fragments

import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.VideoView

import androidx.core.content.ContextCompat

import com.miviza.code.R
import com.miviza.code.help.Dialogs
import com.miviza.code.help.utils.Constants
import com.miviza.code.youtubeExtractor.VideoMeta
import com.miviza.code.youtubeExtractor.YouTubeExtractor
import com.miviza.code.youtubeExtractor.YtFile

class VideoPlayerFragment : BaseFragment(), View.OnClickListener, View.OnTouchListener {

    /**
     * Stays empty when there are no arguments, and then nothing is loaded.
     */
    private var mVideoUrl: String? = ""

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_vedio_player, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val bundle = arguments
        if (bundle != null) {
            mVideoUrl = bundle.getString("video_url")

            // Either marker counts as a YouTube link; a null URL is treated as not matching.
            if (mVideoUrl?.contains("://youtu.be/") ?:false || mVideoUrl?.contains("youtube.com/watch?v=")?:false) {

                // Extraction finishes later, so playback starts from the callback and not in this
                // method.
                object : YouTubeExtractor(activity!!) {
                    override fun onExtractionComplete(ytFiles: SparseArray<YtFile>, videoMeta: VideoMeta?) {
                        // If key 22 is missing, an empty URL is passed on, which then fails
                        // through the error listener.
                        videoPlayerHandling(ytFiles[22]?.url ?: "")
                    }
                }.extract(mVideoUrl ?:"", true, true)
            } else {
                videoPlayerHandling(mVideoUrl ?:"")
            }
        }


        // Touches on the video show the control button; clicks on the button toggle playback.
        view?.findViewById<VideoView>(R.id.videoPlayerHelp)?.setOnTouchListener(this)
        view?.findViewById<ImageView>(R.id.imgPlayPause)?.setOnClickListener(this)
    }


    /**
     * Sets the source, starts playback and attaches the prepared, error and completion listeners
     * to the same VideoView.
     */
    private fun videoPlayerHandling(url: String) {

        Log.e("mVideoUrl", url + "")

        val uri = Uri.parse(url ?: "")
        view?.findViewById<VideoView>(R.id.videoPlayerHelp)?.setVideoURI(uri)
        view?.findViewById<VideoView>(R.id.videoPlayerHelp)?.start()
        // The spinner stays visible until onPrepared hides it.
        view?.findViewById<ProgressBar>(R.id.progressBarVedio)?.visibility = View.VISIBLE
        view?.findViewById<VideoView>(R.id.videoPlayerHelp)?.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
            override fun onPrepared(mp: MediaPlayer) {
                view?.findViewById<ProgressBar>(R.id.progressBarVedio)?.visibility = View.GONE
            }
        })

        /* handling the error */
        view?.findViewById<VideoView>(R.id.videoPlayerHelp)?.setOnErrorListener(object : MediaPlayer.OnErrorListener {
            override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
                view?.findViewById<VideoView>(R.id.videoPlayerHelp)?.stopPlayback()
                Dialogs.showDialogForError(activity!!, true,
                        activity?.resources?.getString(R.string.error),
                        "Video Can't be played.",
                        activity?.resources?.getString(R.string.ok),
                        "", true, true, null
                )
                // Returning true marks the error as handled, so VideoView shows no dialog of its
                // own and does not call the completion listener.
                return true;
            }
        })

        /* handling completion */
        view?.findViewById<VideoView>(R.id.videoPlayerHelp)?.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
            // When the video ends, the fragment leaves through the activity's back handling.
            override fun onCompletion(mp: MediaPlayer?) {
                activity?.onBackPressed()
            }
        })
    }

    /**
     * Reacts only while the button is hidden; when it is already shown, a touch does nothing.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {

        view?.findViewById<ImageView>(R.id.imgPlayPause)?.let {
            if (!it.isShown) {
                view?.findViewById<ImageView>(R.id.imgPlayPause)?.visibility = View.VISIBLE
                val handler = Handler()
                val runnable = Runnable {
                    // After three seconds the button hides only if the video is still playing; if
                    // it is paused, the button stays so it can be pressed.
                    if (view?.findViewById<VideoView>(R.id.videoPlayerHelp)?.isPlaying == true) {
                        view?.findViewById<ImageView>(R.id.imgPlayPause)?.visibility = View.GONE
                    }
                }
                handler.postDelayed(runnable, 3000)
            }
        }
        // Returning false leaves the touch unconsumed.
        return false
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            co.miviza.aubergeDeIles.R.id.imgPlayPause -> {
                // Pausing shows the play icon and leaves the button visible; resuming hides the
                // button and shows the pause icon.
                if (view?.findViewById<VideoView>(R.id.videoPlayerHelp)?.isPlaying == true) {
                    view?.findViewById<VideoView>(R.id.videoPlayerHelp)?.pause()
                    view?.findViewById<ImageView>(R.id.imgPlayPause)?.setImageDrawable(if (activity != null) ContextCompat.getDrawable(activity!!, R.drawable.ic_play) else null)
                } else {
                    view?.findViewById<ImageView>(R.id.imgPlayPause)?.visibility = View.GONE
                    view?.findViewById<ImageView>(R.id.imgPlayPause)?.setImageDrawable(if (activity != null) ContextCompat.getDrawable(activity!!, R.drawable.ic_pause) else null)
                    view?.findViewById<VideoView>(R.id.videoPlayerHelp)?.start()
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Pauses when the fragment leaves the foreground; onResume restarts playback.
        view?.findViewById<VideoView>(R.id.videoPlayerHelp)?.pause()
    }

    override fun onResume() {
        super.onResume()
        // Locks the dashboard side menu while the player is on screen.
        parentActivity()?.lockUnlockSideMenu(Constants.LOCK_SIDE_MENU)
        view?.findViewById<VideoView>(R.id.videoPlayerHelp)?.start()
    }

    override fun onStart() {
        super.onStart()
        // On first display this runs before onResume, so start is called twice in a row.
        view?.findViewById<VideoView>(R.id.videoPlayerHelp)?.start()
    }
}
