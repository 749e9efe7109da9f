/*
 * Exercises TabbedActivity's own parts. The pager adapter gives six WebTabFragments named by
 * tabNames, then MenuFragment. The off-screen limit follows the memory class. startDownload asks
 * for storage, then names the file by type. The WebChromeClient gives a file chooser and a
 * location prompt. Each test builds a fresh activity with setup() and drives the callbacks through
 * Robolectric shadows rather than real taps.
 */
package com.rallelor.face

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.DownloadManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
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
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TabbedActivityTest {

    @Test
    fun startShowsSixWebTabsThenTheSettingsPageAndTheOptionsMenu() {
        val activity = Robolectric.buildActivity(TabbedActivity::class.java).setup().get()
        val adapter = activity.container.adapter as TabbedActivity.TabbedPagerAdapter
        assertEquals(7, adapter.count)
        for (position in 0..5) {
            // getItem builds a new fragment each time, so its arguments show exactly what the
            // adapter passes.
            val tab = adapter.getItem(position)
            assertTrue(tab is WebTabFragment)
            // The "param1" argument carries the tab's name, in tabNames order.
            assertEquals(activity.tabNames[position], tab.arguments!!.getString("param1"))
        }
        assertTrue(adapter.getItem(6) is MenuFragment)
        val menu = RoboMenu(activity)
        activity.onCreateOptionsMenu(menu)
        // True means the activity handles the settings item itself.
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_settings)))
    }

    @Test
    fun offscreenPageLimitFollowsTheMemoryClass() {
        val activityManager = RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // The memory class is set before each build, so each activity is created with the new
        // value. 128 MB gives 2 and 64 MB gives 1, half of AppData.pageLimit's 4 and 2.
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
        // startDownload asks for storage first, with request code 995, which
        // onRequestPermissionsResult then answers.
        assertEquals(995, shadowOf(activity).lastRequestedPermission.requestCode)
        activity.onRequestPermissionsResult(995, storage, intArrayOf(PackageManager.PERMISSION_DENIED))
        // A denial enqueues nothing, so the loop's requests below are numbered from 0.
        assertEquals(0, downloads.requestCount)

        // The file name comes from the first type found in the URL. In "clip.mp4?f=.png", ".mp4"
        // comes first, so it gives a video name despite the ".png" later. A query after ".jpg"
        // does not matter, ".jpeg" keeps its own ending, and ".gif" gets no destination at all.
        val names = listOf("https://x.fbcdn.net/v/clip.mp4?f=.png" to "__video.mp4", "https://x.fbcdn.net/a.png" to "__photo.png",
            "https://x.fbcdn.net/a.jpg?x" to "__photo.jpg", "https://x.fbcdn.net/a.jpeg" to "__photo.jpeg", "https://x.fbcdn.net/a.gif" to null)
        names.forEachIndexed { id, (url, name) ->
            activity.startDownload(url)
            activity.onRequestPermissionsResult(995, storage, intArrayOf(PackageManager.PERMISSION_GRANTED))
            // Each grant enqueues one request, so the loop index is the request's id.
            val request = shadowOf(downloads.getRequest(id.toLong()))
            assertEquals(url, request.uri.toString())
            val destination = request.destination?.path
            if (name == null) {
                assertNull(destination)
            } else {
                // The name follows a run of digits inside the public Download folder. The path is
                // the message shown if the match fails.
                assertTrue(destination, destination!!.matches(Regex(".*/Download/[0-9]+$name")))
            }
        }
    }

    /**
     * Chooser parameters for a single image pick without capture. Their createIntent gives a plain
     * ACTION_GET_CONTENT, which the activity wraps in a chooser.
     */
    private val params = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }

    @Test
    fun uploadChooserAnswersThePageWithThePickedFileTheCameraFileOrNull() {
        val activity = Robolectric.buildActivity(TabbedActivity::class.java).setup().get()
        val web = WebView(activity)
        activity.setupWebChromeClient(web)
        val chooser = shadowOf(web).webChromeClient
        val answers = mutableListOf<List<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { answers.add(it?.toList()) }

        // True tells the WebView that the activity took the request and will answer the callback.
        assertTrue(chooser.onShowFileChooser(web, callback, params))
        val intent = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, intent.intent.action)
        // The page's GET_CONTENT intent travels inside the chooser as EXTRA_INTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, intent.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        val picked = Uri.parse("content://media/external/images/1")
        shadowOf(activity).receiveResult(intent.intent, Activity.RESULT_OK, Intent().setData(picked))
        // An OK result with data answers the page with exactly that one URI.
        assertEquals(listOf(picked), answers.last())

        // The camera's file is made in the public Pictures folder, which must exist first.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs()
        // The device's media store, which Android asks to scan the camera's file (targetSdk below 30).
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        // Registering a camera activity makes ACTION_IMAGE_CAPTURE resolvable, so the chooser
        // offers it.
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera"; applicationInfo = ApplicationInfo() } })
        chooser.onShowFileChooser(web, callback, params)
        // Opening a second chooser while one is pending answers the earlier callback with null.
        chooser.onShowFileChooser(web, callback, params)
        assertNull(answers.last())
        val withCamera = shadowOf(activity).nextStartedActivityForResult.intent
        // The camera is the chooser's only initial intent.
        val camera = withCamera.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // An OK result without data answers with the file made for the camera.
        shadowOf(activity).receiveResult(withCamera, Activity.RESULT_OK, null)
        val photo = File(answers.last()!!.single().path!!)
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), photo.parentFile)
        // The file already exists before any photo is taken, and its name starts with "img_".
        assertTrue(photo.name.startsWith("img_") && photo.exists())

        chooser.onShowFileChooser(web, callback, params)
        // Cancelling answers null. The four answers are: picked, null for the superseded chooser,
        // the camera file, and null.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(4, answers.size)
        assertNull(answers.last())
    }

    @Test
    fun locationPromptAnswersAllowDenyAndCancelWithoutRemembering() {
        val activity = Robolectric.buildActivity(TabbedActivity::class.java).setup().get()
        val web = WebView(activity)
        activity.setupWebChromeClient(web)
        val answers = mutableListOf<String>()
        val callback = GeolocationPermissions.Callback { origin, allow, retain -> answers.add("$origin $allow $retain") }
        val origin = "https://m.facebook.com"
        for (answer in listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, null)) {
            shadowOf(web).webChromeClient.onGeolocationPermissionsShowPrompt(origin, callback)
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals("$origin wants to use your location.", shadowOf(dialog).message)
            // A null answer cancels the dialog instead of pressing a button. Cancelling counts as
            // a denial.
            if (answer == null) dialog.cancel() else dialog.getButton(answer).performClick()
            // Dialog button presses are handled through the main looper, so it runs before the
            // next prompt.
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Retain is always false, so no choice outlives the prompt.
        assertEquals(listOf("$origin true false", "$origin false false", "$origin false false"), answers)
    }

    /**
     * A media store that answers every request with an empty Bundle, null or 0. That is enough for
     * the scan request on the camera file to finish.
     */
    class MediaStoreStandIn : ContentProvider() {
        override fun call(method: String, arg: String?, extras: Bundle?) = Bundle()
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }
}
