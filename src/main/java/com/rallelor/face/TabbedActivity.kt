/*
 * Hosts a swipeable pager of web tabs plus a final menu page, and serves the tabs' browser needs:
 * downloads, file and camera uploads, location prompts and back handling. onCreate loads AppData,
 * builds TabbedPagerAdapter over tabNames and asks a WebTabFragment to reload if it shows a login
 * page whenever it is scrolled or selected. A download runs from startDownload, through the
 * storage permission result, to enqueueDownload, and pendingUrl carries the URL between these
 * steps. An upload runs from the WebChromeClient set by setupWebChromeClient, through a chooser
 * started with fileChooserRequestCode, to onActivityResult, which answers and then clears
 * filePathCallback.
 */
package com.rallelor.face

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Environment.DIRECTORY_DOWNLOADS
import android.provider.MediaStore
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.rallelor.face.tabs.PageTransformer
import com.rallelor.face.tabs.WebTabFragment
import com.small.miniface2.R
import com.startapp.android.publish.adsCommon.StartAppAd
import com.startapp.android.publish.adsCommon.StartAppSDK
import kotlinx.android.synthetic.main.activity_tabbed.*
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

class TabbedActivity : AppCompatActivity() {

    /**
     * Each name is passed to WebTabFragment as both of its arguments, and the list size also fixes
     * where the menu page sits: six names give web tabs at positions 0-5 and the menu at 6.
     */
    var tabNames = listOf("home.php", "messages", "profile", "notifications", "marketplace", "bookmarks")
        private set

    /**
     * Stays null until onCreate runs, which is why the page listener and onBackPressed use safe
     * calls on it.
     */
    private var pagerAdapter: TabbedPagerAdapter? = null
    var currentFragment: Fragment? = null
    /**
     * Read and cleared only by the pre-Lollipop branch of onActivityResult for request code 101.
     */
    private var uploadMessage: ValueCallback<Uri>? = null
    /**
     * The pending WebView upload callback; onShowFileChooser answers any earlier one with null
     * before storing the new one, and onActivityResult clears it after answering.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * A "file:" URI string for the camera output file, used as the upload result when the chooser
     * returns no data intent.
     */
    private var cameraPhotoPath: String? = null
    private val fileChooserRequestCode = 0x1
    var pendingItems: MutableList<String> = arrayListOf()
        private set
    /**
     * Holds the URL while the storage permission request is pending, for
     * onRequestPermissionsResult to read.
     */
    private var pendingUrl = ""

    val logTag: String = "TabbedActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", false)
        // getInstance(this) runs before load(), and both run before pageLimit() is read below.
        AppData.getInstance(this)
        AppData.load()
        StartAppAd.disableSplash()
        setContentView(R.layout.activity_tabbed)

        pagerAdapter = TabbedPagerAdapter(supportFragmentManager)

        // Example: a pageLimit() of 3 keeps two pages on each side of the current one alive, while
        // 2 or less requests 0.
        if (AppData.pageLimit() > 2) {
            container.offscreenPageLimit = 2
        } else {
            container.offscreenPageLimit = 0
        }

        container.adapter = pagerAdapter
        container.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            // Fires on every scroll frame, so reloadIfLoginPage may be called many times in one
            // swipe for the page at position.
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // instantiateItem returns the page that the pager already holds for the position.
                val webTab = pagerAdapter?.instantiateItem(container, position)
                if ((webTab is WebTabFragment)) {
                    webTab.reloadIfLoginPage()
                }
            }

            override fun onPageSelected(position: Int) {
                val webTab = pagerAdapter?.instantiateItem(container, position)
                if ((webTab is WebTabFragment)) {
                    webTab.reloadIfLoginPage()
                }
            }

        })
        // Passing true makes the pager draw pages from last to first, so earlier pages sit on top
        // while PageTransformer moves them.
        container.setPageTransformer(true, PageTransformer())
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Handles only code 995 from startDownload, and only when the single requested permission
        // was granted; on denial pendingUrl is kept but nothing is downloaded.
        if (requestCode == 995 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            try {
                enqueueDownload(pendingUrl)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * On API 23 and later the download always waits for the permission callback, even when the
     * permission is already held; older versions enqueue at once. In both routes exceptions from
     * enqueueDownload are caught and printed.
     */
    fun startDownload(url: String) {

        pendingUrl = url
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 995)
        } else {
            try {
                enqueueDownload(url)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }

    /**
     * Queues url with the system DownloadManager, which shows a notification while it runs and
     * after it finishes, and lets the media scanner pick up the file.
     */
    private fun enqueueDownload(url: String) {

        val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val request = DownloadManager.Request(Uri.parse(url))

        request.allowScanningByMediaScanner()
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

        val timestamp = System.currentTimeMillis()

        // The first match wins and is searched anywhere in the URL, query included, so
        // "a.jpg?x=.mp4" is saved as "<millis>__video.mp4". A URL matching none of the four gets
        // no destination set here.
        when {
            url.contains(".mp4") -> request.setDestinationInExternalPublicDir(DIRECTORY_DOWNLOADS, "${timestamp}__video.mp4")
            url.contains(".png") -> request.setDestinationInExternalPublicDir(DIRECTORY_DOWNLOADS, "${timestamp}__photo.png")
            url.contains(".jpg") -> request.setDestinationInExternalPublicDir(DIRECTORY_DOWNLOADS, "${timestamp}__photo.jpg")
            url.contains(".jpeg") -> request.setDestinationInExternalPublicDir(DIRECTORY_DOWNLOADS, "${timestamp}__photo.jpeg")
        }

        downloadManager.enqueue(request)
    }

    override fun onDestroy() {
        // Clears the whole cache directory each time this activity is destroyed, which includes
        // the recreate triggered from MenuFragment.
        cacheDir.deleteRecursively()
        super.onDestroy()
    }

    /**
     * On Lollipop and later, a cancel or a different request code leaves results null, and that
     * null is still sent to filePathCallback so the WebView's pending upload is closed.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // code for Lollipop and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            var results: Array<Uri>? = null
            // Check that the response is a good one
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == fileChooserRequestCode) {
                    if (filePathCallback == null) {
                        return
                    }
                    // If there is not data, then we may have taken a photo
                    if (data == null) {
                        // With no data intent, the camera file path saved by onShowFileChooser
                        // becomes the result; if that path is null, results stays null.
                        val dataString = cameraPhotoPath
                        if (dataString != null) {
                            results = arrayOf(Uri.parse(dataString))
                        }
                    } else {

                        val dataString = data.dataString
                        if (dataString != null) {
                            results = arrayOf(Uri.parse(dataString))
                        }
                    }
                }
            }
            if (filePathCallback != null) {
                filePathCallback?.onReceiveValue(results)
            }
            filePathCallback = null
        } else if (requestCode == 101) {
            // code for versions before Lollipop
            if (uploadMessage == null) return
            // data.data is passed only when the result is OK and data is non-null; in every other
            // case the callback receives null.
            val result = if ((data == null || resultCode != Activity.RESULT_OK)) null else data.data

            uploadMessage!!.onReceiveValue(result)
            uploadMessage = null
        }
    }

    /**
     * On a WebTabFragment the default back behaviour runs only when handleBack returns true; on
     * the menu page, back jumps to the first tab instead.
     */
    override fun onBackPressed() {
        pagerAdapter?.let { adapter ->
            val page = adapter.instantiateItem(container, container.currentItem)
            page?.let {
                if ((it is WebTabFragment)) {
                    if (it.handleBack()) {
                        super.onBackPressed()
                    }
                } else {
                    container.currentItem = 0
                }
            }
        }
    }

    /**
     * floata is hidden with GONE, and nothing in this class makes it visible again.
     */
    fun hideFab() {
        this.floata.visibility = View.GONE
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_tabbed, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        return when (item.itemId) {
            R.id.action_settings -> true
            else                 -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Declared inner so getItem can assign the activity's currentFragment.
     */
    inner class TabbedPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            // currentFragment ends up as the page created most recently, which need not be the
            // visible one, because the pager also creates neighbouring pages.
            currentFragment = when {
                // The slot at tabNames.size is the extra one counted by getCount, so it holds the
                // menu.
                position == tabNames.size -> MenuFragment()
                else                       -> WebTabFragment.newInstance(tabNames[position], tabNames[position])
            }
            // currentFragment was assigned a non-null fragment just above, so the fragment
            // returned is that one.
            return currentFragment ?: return MenuFragment()
        }

        override fun getCount(): Int = tabNames.size + 1
    }

    // Create an image file
    @Throws(IOException::class)
    private fun newImageFile(): File {
        // Produces a file named like "img_<yyyyMMdd_HHmmss>_<random>.jpg" in the public Pictures
        // directory; createTempFile adds the random part, creates the empty file and may throw
        // IOException.
        @SuppressLint("SimpleDateFormat") val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "img_${timeStamp}_"
        return File.createTempFile(imageFileName, ".jpg", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES))
    }

    fun setupWebChromeClient(webView: WebView) {
        webView.webChromeClient = object : WebChromeClient() {

            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
            }

            // Returning false leaves JavaScript alerts to the WebView's default handling.
            override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
                return false
            }

            // Allow, Deny and cancel each answer the callback exactly once, and the final false
            // means the choice is not retained.
            override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
                AlertDialog.Builder(this@TabbedActivity)
                    .setMessage("$origin wants to use your location.")
                    .setPositiveButton("Allow") { _, _ -> callback.invoke(origin, true, false) }
                    .setNegativeButton("Deny") { _, _ -> callback.invoke(origin, false, false) }
                    .setOnCancelListener { callback.invoke(origin, false, false) }
                    .show()
            }

            // Opens a chooser that combines a file picker with an optional camera capture, and
            // keeps filePathCallback until onActivityResult answers it.
            override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: WebChromeClient.FileChooserParams): Boolean {

                // Double check that we don't have any existing callbacks
                this@TabbedActivity.filePathCallback?.let {
                    it.onReceiveValue(null)
                }
                this@TabbedActivity.filePathCallback = filePathCallback

                // Set to null below when the output file cannot be created, and the chooser then
                // offers only the file picker.
                var takePictureIntent: Intent? = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                if (takePictureIntent?.resolveActivity(packageManager) != null) {
                    // Create the File where the photo should go
                    var imageFile: File? = null
                    try {
                        imageFile = newImageFile()
                        takePictureIntent.putExtra("PhotoPath", cameraPhotoPath)
                    } catch (ex: IOException) {
                        // Error occurred while creating the File
                        Log.e(logTag, "Image file creation failed", ex)
                    }

                    if (imageFile != null) {
                        // The "file:" prefix lets onActivityResult pass the string straight to
                        // Uri.parse when the camera returns no data intent.
                        cameraPhotoPath = "file:" + imageFile.absolutePath
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile))
                    } else {
                        takePictureIntent = null
                    }
                }

                val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "*/*"
                }

                // Holds zero or one camera intent, which the chooser lists next to the picker.
                val intentArray = takePictureIntent?.let { arrayOf(takePictureIntent) } ?: arrayOf()

                val chooserIntent = Intent(Intent.ACTION_CHOOSER).apply {
                    putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
                    putExtra(Intent.EXTRA_TITLE, "Image Chooser")
                    putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)
                }

                this@TabbedActivity.startActivityForResult(chooserIntent, fileChooserRequestCode)
                // Returning true tells the WebView that this client will deliver the result
                // through filePathCallback.
                return true
            }
        }
    }
}
