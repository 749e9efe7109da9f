/*
 * Feeds two full-size photo URLs to the first tab's WebViewClient in reverse order, then taps the
 * photo button. The "photos" dialog pages through both, sorted, with the first page's WebView
 * zoomable. Its download button asks for storage with request code 995, and granting it enqueues
 * the shown photo. Its close button empties the activity's pendingItems and hides the photo
 * button.
 */
package com.rallelor.face

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import android.support.v4.view.ViewPager
import android.view.View
import android.webkit.WebView
import com.rallelor.face.tabs.WebTabFragment
import com.small.miniface2.R
import kotlinx.android.synthetic.main.activity_tabbed.container
import kotlinx.android.synthetic.main.fragment_tab.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PhotoListDialogTest {

    @Test
    fun photoButtonOpensTheSortedPhotosDownloadsTheShownOneAndCloseClearsTheList() {
        val activity = Robolectric.buildActivity(TabbedActivity::class.java).setup().get()
        val home = activity.container.adapter!!.instantiateItem(activity.container, 0) as WebTabFragment
        val client = shadowOf(home.web).webViewClient
        val first = "https://scontent.xx.fbcdn.net/v/t1.0-9/1_n.jpg?oh=1"
        val second = "https://scontent.xx.fbcdn.net/v/t1.0-9/2_n.jpg?oh=1"
        // Images are collected only while the tab is on a photo page, as WebTabFragmentTest also
        // shows.
        home.web.loadUrl("https://m.facebook.com/photos.php")
        client.onLoadResource(home.web, second)
        // Fed in reverse, so page 0 showing "1_n" rather than "2_n" proves the list is sorted.
        client.onLoadResource(home.web, first)

        home.floata.performClick()
        // Lets the dialog's fragment transaction run so that its view exists.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val dialog = activity.supportFragmentManager.findFragmentByTag("photos") as PhotoListDialog
        val pager = dialog.view!!.findViewById<ViewPager>(R.id.pager)
        assertEquals(2, pager.adapter!!.count)
        val page = pager.adapter!!.instantiateItem(pager, 0) as WebPhotoDialog
        val web = page.view!!.findViewById<WebView>(R.id.web)
        assertEquals(first, shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.builtInZoomControls)

        dialog.view!!.findViewById<View>(R.id.down).performClick()
        // The download waits on this permission request; nothing is enqueued until the grant
        // below.
        assertEquals(995, shadowOf(activity).lastRequestedPermission.requestCode)
        activity.onRequestPermissionsResult(995, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val downloads = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(1, downloads.requestCount)
        // The request's URI is the photo on page 0, the one shown.
        assertEquals(first, shadowOf(downloads.getRequest(0)).uri.toString())

        dialog.view!!.findViewById<View>(R.id.close).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Close clears the list the tabs share through the activity, not just the dialog's copy.
        assertTrue(activity.pendingItems.isEmpty())
        assertEquals(View.GONE, home.floata.visibility)
    }
}
