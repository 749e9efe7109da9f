/*
 * Covers the video path. A video URL loaded in a tab shows the "vid" button for five seconds when
 * video download is on. Touches bring the button back until the page is scrolled past 500 pixels,
 * and tapping it opens the "video" dialog. The dialog plays the URL, and its buttons open
 * VideoActivity, ask for storage or close it. VideoActivity plays the URL it is given.
 */
package com.rallelor.face

import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.VideoView
import com.rallelor.face.tabs.WebTabFragment
import com.small.miniface2.R
import kotlinx.android.synthetic.main.activity_tabbed.container
import kotlinx.android.synthetic.main.fragment_tab.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVideoView
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VideoTest {

    private val video = "https://video.xx.fbcdn.net/v/clip.mp4?x"
    /**
     * JUnit makes a new VideoTest for each test, so each test has its own activity.
     */
    private val activity = Robolectric.buildActivity(TabbedActivity::class.java).setup().get()

    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Reports the video URL as a resource the first tab loaded, then lets one second pass.
     */
    private fun loadVideoInFirstTab(): WebTabFragment {
        val home = activity.container.adapter!!.instantiateItem(activity.container, 0) as WebTabFragment
        shadowOf(home.web).webViewClient.onLoadResource(home.web, video)
        idleFor(1)
        return home
    }

    private fun touch(tab: WebTabFragment) {
        // A touch-down at the top-left corner, sent straight to the WebView's touch listener.
        shadowOf(tab.web).onTouchListener.onTouch(tab.web, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        idleFor(1)
    }

    @Test
    fun videoButtonShowsFor5SecondsAndATapOpensTheVideoDialog() {
        // The setting must be on before the video loads, or no button appears.
        AppData.getInstance(activity).setVideoDownloadEnabled(true)
        val home = loadVideoInFirstTab()
        assertEquals(View.VISIBLE, home.vid.visibility)
        idleFor(5)
        // Six seconds have passed since the load, more than the five the button stays. The hide
        // animation may still be running, hence isOrWillBeHidden.
        assertTrue(home.vid.isOrWillBeHidden)

        // Forced visible so that the tap can be tested apart from the timer.
        home.vid.visibility = View.VISIBLE
        home.vid.performClick()
        idleFor(1)
        // The tap hides the button and opens the dialog tagged "video", which carries the URL as
        // "murl".
        assertEquals(View.GONE, home.vid.visibility)
        val dialog = activity.supportFragmentManager.findFragmentByTag("video") as VideoDialog
        assertEquals(video, dialog.arguments!!.getString("murl"))
    }

    @Test
    fun touchesShowTheVideoButtonAgainUntilAScrollOfHalfTheThreshold() {
        AppData.getInstance(activity).setVideoDownloadEnabled(true)
        val home = loadVideoInFirstTab()
        idleFor(5)
        // The five seconds ran out before the touch, so the touch alone brings the button back.
        touch(home)
        assertEquals(View.VISIBLE, home.vid.visibility)
        idleFor(5)
        home.web.scrollTo(0, 500)
        touch(home)
        assertEquals(View.VISIBLE, home.vid.visibility)
        idleFor(5)
        // A scroll of 500 still lets a touch show the button, but 501 does not, so the limit is
        // exactly 500 pixels.
        home.web.scrollTo(0, 501)
        touch(home)
        // Past the limit, the touch also clears the hint flag rather than just leaving the button
        // hidden.
        assertFalse(home.videoHintShown)
        assertTrue(home.vid.isOrWillBeHidden)
    }

    @Test
    fun withVideoDownloadOffNoButtonShows() {
        // The flags start false in each test, so video download is off here.
        val home = loadVideoInFirstTab()
        assertEquals(View.GONE, home.vid.visibility)
        assertFalse(home.videoHintShown)
    }

    @Test
    fun videoDialogPlaysTheUrlAndItsButtonsPlayDownloadAndClose() {
        VideoDialog.newInstance(video).show(activity.supportFragmentManager, "video")
        idleFor(1)
        val dialog = activity.supportFragmentManager.findFragmentByTag("video") as VideoDialog
        val view = dialog.view!!
        val player = shadowOf(view.findViewById<VideoView>(R.id.video))
        // The dialog's VideoView gets the URL and starts at once.
        assertEquals(video, player.videoURIString)
        assertEquals(ShadowVideoView.START, player.currentVideoState)

        view.findViewById<View>(R.id.play).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        // Play hands the URL to VideoActivity as the "url" extra.
        assertEquals(VideoActivity::class.java.name, intent.component!!.className)
        assertEquals(video, intent.getStringExtra("url"))

        view.findViewById<View>(R.id.down).performClick()
        // Download only asks for storage here; with no grant, nothing is enqueued.
        assertEquals(995, shadowOf(activity).lastRequestedPermission.requestCode)

        view.findViewById<View>(R.id.close).performClick()
        idleFor(1)
        // Close dismisses the dialog, and after idling it is gone from the fragment manager.
        assertNull(activity.supportFragmentManager.findFragmentByTag("video"))
    }

    @Test
    fun videoActivityPlaysTheUrlItIsGivenAndWithoutOneShowsAnEmptyPlayer() {
        val intent = Intent(activity, VideoActivity::class.java).putExtra("url", video)
        val player = Robolectric.buildActivity(VideoActivity::class.java, intent).setup().get().findViewById<VideoView>(R.id.video)
        assertEquals(video, shadowOf(player).videoURIString)
        assertEquals(ShadowVideoView.START, shadowOf(player).currentVideoState)

        // An intent without "url" still opens the activity, but its player gets no URI.
        val empty = Intent(activity, VideoActivity::class.java).putExtra("other", "")
        val emptyPlayer = Robolectric.buildActivity(VideoActivity::class.java, empty).setup().get().findViewById<VideoView>(R.id.video)
        assertNull(shadowOf(emptyPlayer).videoURIString)
    }
}
