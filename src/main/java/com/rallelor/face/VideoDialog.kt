/*
 * Plays a video URL in a dialog and offers buttons to open it in VideoActivity, download it
 * through the host TabbedActivity, or close. newInstance stores the URL under "murl",
 * onViewCreated reads it into url, and every onResume passes it to playVideo. playVideo builds a
 * new MediaController and starts the VideoView each time it runs. It also attaches the button
 * listeners, so nothing happens without a URL.
 */
package com.rallelor.face

import android.net.Uri
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.MediaController
import android.widget.VideoView
import com.small.miniface2.R

class VideoDialog : DialogFragment() {
    /**
     * Stays null until onViewCreated finds arguments. While it is null, nothing plays and no
     * buttons respond.
     */
    private var url: String? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.vidi, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val bundle = arguments
        if (bundle != null) {
            url = bundle.getString("murl")
        }
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, so returning to the dialog sets the URI again and starts
        // playback anew with a fresh controller.
        if (url != null) playVideo(url)
    }

    private fun playVideo(videoUrl: String?) {
        if (videoUrl != null) {
            val uri = Uri.parse(videoUrl)
            val mediaController = MediaController(context)
            // The controller is anchored to the same VideoView it drives, and mediaController.show()
            // displays it right away.
            mediaController.setAnchorView(view?.findViewById<VideoView>(R.id.video))
            mediaController.setMediaPlayer(view?.findViewById<VideoView>(R.id.video))
            view?.findViewById<VideoView>(R.id.video)?.setMediaController(mediaController)
            view?.findViewById<VideoView>(R.id.video)?.setVideoURI(uri)
            view?.findViewById<VideoView>(R.id.video)?.start()
            mediaController.show()
            // All three listeners are set here, so they exist only after a non-null URL has been
            // played.
            view?.findViewById<ImageButton>(R.id.play)?.setOnClickListener { VideoActivity.start(requireContext(), videoUrl) }
            // The cast throws if the host is not a TabbedActivity.
            view?.findViewById<ImageButton>(R.id.down)?.setOnClickListener { (activity as TabbedActivity).startDownload(videoUrl) }
            view?.findViewById<ImageButton>(R.id.close)?.setOnClickListener { dismiss() }
        }
    }

    companion object Factory {

        /**
         * Use this instead of the constructor. The "murl" key must match the one onViewCreated
         * reads.
         */
        fun newInstance(url: String): VideoDialog {
            val args = Bundle()
            args.putString("murl", url)
            val fragment = VideoDialog()
            fragment.arguments = args
            return fragment
        }
    }

}
