package com.rallelor.face

import android.Manifest
import android.app.ActivityManager
import android.app.DownloadManager
import android.content.Context
import android.content.pm.PackageManager
import com.rallelor.face.tabs.WebTabFragment
import kotlinx.android.synthetic.main.activity_tabbed.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import com.small.miniface2.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu

@RunWith(RobolectricTestRunner::class)
class TabbedActivityTest {

    @Test
    fun startShowsSixWebTabsThenTheSettingsPageAndTheOptionsMenu() {
        val activity = Robolectric.buildActivity(TabbedActivity::class.java).setup().get()
        val adapter = activity.container.adapter as TabbedActivity.TabbedPagerAdapter
        assertEquals(7, adapter.count)
        for (position in 0..5) {
            val tab = adapter.getItem(position)
            assertTrue(tab is WebTabFragment)
            assertEquals(activity.tabNames[position], tab.arguments!!.getString("param1"))
        }
        assertTrue(adapter.getItem(6) is MenuFragment)
        val menu = RoboMenu(activity)
        activity.onCreateOptionsMenu(menu)
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_settings)))
    }

    @Test
    fun offscreenPageLimitFollowsTheMemoryClass() {
        val activityManager = RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(activityManager).setMemoryClass(128)
        assertEquals(2, Robolectric.buildActivity(TabbedActivity::class.java).setup().get().container.offscreenPageLimit)
        shadowOf(activityManager).setMemoryClass(64)
        assertEquals(1, Robolectric.buildActivity(TabbedActivity::class.java).setup().get().container.offscreenPageLimit)
    }

    @Test
    fun downloadAsksForStorageAndOnGrantSavesIntoDownloadsByTheFirstMatchingType() {
        val activity = Robolectric.buildActivity(TabbedActivity::class.java).setup().get()
        val downloads = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        val storage = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        activity.startDownload("https://video.xx.fbcdn.net/v/clip.mp4")
        assertEquals(995, shadowOf(activity).lastRequestedPermission.requestCode)
        activity.onRequestPermissionsResult(995, storage, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(0, downloads.requestCount)

        val names = listOf("https://x.fbcdn.net/v/clip.mp4?f=.png" to "__video.mp4", "https://x.fbcdn.net/a.png" to "__photo.png",
            "https://x.fbcdn.net/a.jpg?x" to "__photo.jpg", "https://x.fbcdn.net/a.jpeg" to "__photo.jpeg", "https://x.fbcdn.net/a.gif" to null)
        names.forEachIndexed { id, (url, name) ->
            activity.startDownload(url)
            activity.onRequestPermissionsResult(995, storage, intArrayOf(PackageManager.PERMISSION_GRANTED))
            val request = shadowOf(downloads.getRequest(id.toLong()))
            assertEquals(url, request.uri.toString())
            val destination = request.destination?.path
            if (name == null) {
                assertNull(destination)
            } else {
                assertTrue(destination, destination!!.matches(Regex(".*/Download/[0-9]+$name")))
            }
        }
    }
}
