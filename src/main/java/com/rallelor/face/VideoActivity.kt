/*
 * Plays a video from the URL passed in the "url" extra, with standard playback controls. The start
 * method builds that intent, and onCreate reads it, attaches a MediaController to the video view
 * and starts playback at once.
 */
package com.rallelor.face

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.MediaController
import com.small.miniface2.R
import kotlinx.android.synthetic.main.activity_video.*

class VideoActivity : AppCompatActivity() {

    companion object {
        fun start(context: Context, url: String) {
            val intent = Intent(context, VideoActivity::class.java)
            intent.putExtra("url", url)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_video)


        // extras!! throws if the activity starts with no extras at all, while extras that lack
        // "url" only skip playback.
        val url = intent.extras!!.getString("url")

        if (url != null) {
            val uri = Uri.parse(url)

            val mediaController = MediaController(this)
            // The controller is anchored to the same VideoView it drives, so its bar appears over
            // the video and its buttons control it.
            mediaController.setAnchorView(video)
            mediaController.setMediaPlayer(video)
            video.setMediaController(mediaController)
            video.setVideoURI(uri)
            video.start()

        }


    }
}
