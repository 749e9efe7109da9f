/*
 * Tests the web tab. Each tab loads its own page, and only tab 0 hides the ad. A refresh reloads
 * and resets the photo and video buttons. Back goes back in the shown tab while it has history.
 * Off-site links leave the app, and media links open the video dialog. Photo and story pages fill
 * the activity's pendingItems, which feed pages clear. Every test starts from a fresh activity.
 */
package com.rallelor.face.tabs

import android.content.Intent
import android.os.Looper
import android.support.v4.widget.SwipeRefreshLayout
import android.view.KeyEvent
import android.view.View
import com.rallelor.face.TabbedActivity
import com.rallelor.face.VideoDialog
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
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WebTabFragmentTest {

    private val activity = Robolectric.buildActivity(TabbedActivity::class.java).setup().get()

    /**
     * instantiateItem returns the fragment the pager holds for the position, creating it if
     * needed.
     */
    private fun tab(position: Int) = activity.container.adapter!!.instantiateItem(activity.container, position) as WebTabFragment

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /** The WebView's own back key, as its OnKeyListener gets it. */
    private fun backKey(tab: WebTabFragment): Boolean {
        // View has no getter for its OnKeyListener, so this reads its private fields by
        // reflection.
        val listener = ReflectionHelpers.getField<View.OnKeyListener>(ReflectionHelpers.getField(tab.web, "mListenerInfo"), "mOnKeyListener")
        return listener.onKey(tab.web, KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    @Test
    fun webTabLoadsItsPageAndRefreshes() {
        val home = tab(0)
        assertEquals("https://m.facebook.com/home.php", shadowOf(home.web).lastLoadedUrl)
        // With the Linux setting off, the default agent is the Chrome OS one.
        assertTrue(home.web.settings.userAgentString.contains("CrOS"))
        // Only the first tab hides the ad; the second shows it.
        assertEquals(View.GONE, home.ad.visibility)
        assertEquals("https://m.facebook.com/messages", shadowOf(tab(1).web).lastLoadedUrl)
        assertEquals(View.VISIBLE, tab(1).ad.visibility)

        activity.pendingItems.add("https://scontent.xx.fbcdn.net/v/a.jpg?x")
        home.floata.visibility = View.VISIBLE
        home.vid.visibility = View.VISIBLE
        home.swiperefresh.isRefreshing = true
        // Calls the refresh listener directly, as a pull-down gesture would, by reading its
        // private field.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(home.swiperefresh, "mListener").onRefresh()
        assertEquals(1, shadowOf(home.web).reloadInvocations)
        // A refresh empties the activity's list and hides both buttons at once.
        assertTrue(activity.pendingItems.isEmpty())
        assertEquals(View.GONE, home.floata.visibility)
        assertEquals(View.GONE, home.vid.visibility)
        idle()
        // The spinner stops only after the looper runs, not inside onRefresh.
        assertFalse(home.swiperefresh.isRefreshing)
    }

    @Test
    fun backGoesBackInTheShownTabWhileItHasHistory() {
        val home = tab(0)
        shadowOf(home.web).setCanGoBack(true)
        // With history, the WebView's own back key goes back and consumes the key.
        assertTrue(backKey(home))
        activity.onBackPressed()
        // Two calls: one from the key listener and one from the activity's onBackPressed, which
        // also goes back in the shown tab.
        assertEquals(2, shadowOf(home.web).goBackInvocations)
        assertFalse(activity.isFinishing)

        shadowOf(home.web).setCanGoBack(false)
        assertFalse(backKey(home))
        activity.onBackPressed()
        // Without history, the key is not consumed and back closes the activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backOnTheSettingsPageGoesToTheFirstTab() {
        activity.container.currentItem = 6
        idle()
        activity.onBackPressed()
        // On the settings page, back moves to the first tab instead of closing.
        assertEquals(0, activity.container.currentItem)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun pagingToATabOnTheLoginPageReloadsIt() {
        val messages = tab(1)
        // The tab sits on the login page before it is paged to.
        messages.web.loadUrl("https://m.facebook.com/login.php")
        activity.container.currentItem = 1
        idle()
        // Paging to it reloads the tab's own page instead of the login page.
        assertEquals("https://m.facebook.com/messages", shadowOf(messages.web).lastLoadedUrl)
    }

    @Test
    fun linksOffTheSiteOpenInAnotherAppAndPauseTheWebView() {
        val home = tab(0)
        val client = shadowOf(home.web).webViewClient
        // Off-site links each open in another app: a foreign host, a host that merely ends in
        // "facebook.com", and a mailto link.
        for (url in listOf("https://example.com/page", "https://notfacebook.com/", "mailto:a@example.com")) {
            assertTrue(client.shouldOverrideUrlLoading(home.web, url))
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(url, intent.dataString)
        }
        // Leaving for another app pauses the tab's WebView.
        assertTrue(shadowOf(home.web).wasOnPauseCalled())

        assertFalse(client.shouldOverrideUrlLoading(home.web, "https://m.facebook.com/profile"))
        // Site links stay in the WebView whether they use http or https and with or without "m.".
        assertFalse(client.shouldOverrideUrlLoading(home.web, "http://facebook.com/x"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun mediaLinksOpenTheVideoDialogAndHomeClearsThePendingList() {
        val home = tab(0)
        val client = shadowOf(home.web).webViewClient
        val video = "https://video.xx.fbcdn.net/v/clip.mp4?x"
        // A media link is taken over by the app but stays inside it, opening the video dialog with
        // no outside intent.
        assertTrue(client.shouldOverrideUrlLoading(home.web, video))
        idle()
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(shadowOf(home.web).wasOnPauseCalled())
        val dialog = activity.supportFragmentManager.findFragmentByTag("video") as VideoDialog
        assertEquals(video, dialog.arguments!!.getString("murl"))

        activity.pendingItems.add("https://scontent.xx.fbcdn.net/v/a.jpg?x")
        // Going to the home page empties the pending list.
        client.shouldOverrideUrlLoading(home.web, "https://m.facebook.com/home.php")
        assertTrue(activity.pendingItems.isEmpty())
    }

    @Test
    fun photoPagesCollectFullSizePhotosStoriesEveryJpgAndFeedsClearTheList() {
        val home = tab(0)
        val client = shadowOf(home.web).webViewClient
        val photo = "https://scontent.xx.fbcdn.net/v/t1.0-9/1_n.jpg?oh=1"
        // On a photo page, only full-size "t1.0-9" jpgs from scontent are kept. The 80x80
        // thumbnail, the static rsrc jpg and the png are all skipped.
        home.web.loadUrl("https://m.facebook.com/photos/a.1/2/")
        for (url in listOf(photo, "https://scontent.xx.fbcdn.net/v/t1.0-0/s80x80/2_n.jpg?oh=1",
                "https://static.xx.fbcdn.net/rsrc/3.jpg?oh=1", "https://scontent.xx.fbcdn.net/v/t1.0-9/4_n.png?oh=1")) {
            client.onLoadResource(home.web, url)
        }
        assertEquals(listOf(photo), activity.pendingItems)
        assertEquals(View.VISIBLE, home.floata.visibility)

        home.web.loadUrl("https://m.facebook.com/stories/5")
        // On a stories page, every jpg is collected, from any host.
        client.onLoadResource(home.web, "https://video.cdn.example/6.jpg?x")
        assertEquals(2, activity.pendingItems.size)

        home.web.loadUrl("https://m.facebook.com/home.php")
        // On the home page, loading a feed resource clears the list and hides the button once the
        // looper runs.
        client.onLoadResource(home.web, "https://m.facebook.com/feed.js")
        idle()
        assertTrue(activity.pendingItems.isEmpty())
        assertEquals(View.GONE, home.floata.visibility)
    }

    @Test
    fun photoButtonWithAnEmptyListOnlyHidesItself() {
        val home = tab(0)
        home.floata.visibility = View.VISIBLE
        // With nothing collected, the tap only hides the button and opens no dialog.
        home.floata.performClick()
        idle()
        assertEquals(View.GONE, home.floata.visibility)
        assertNull(activity.supportFragmentManager.findFragmentByTag("photos"))
    }
}
