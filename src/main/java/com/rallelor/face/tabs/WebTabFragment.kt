package com.rallelor.face.tabs

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import com.rallelor.face.AppData
import com.rallelor.face.PhotoListDialog
import com.rallelor.face.TabbedActivity
import com.rallelor.face.VideoDialog
import com.small.miniface2.R
import kotlinx.android.synthetic.main.fragment_tab.*

class WebTabFragment : Fragment() {

    private val tag = "TabFragment"
    private var secondParam: String? = null
    private val baseUrl = "facebook.com/"
    private var pageUrl = ""
    // The WebView's scrollY at the moment a new mp4 resource showed the video button; the touch
    // listener measures scrolling from here.
    var scrollOffset = 0
    // Set by showVideoButton; cleared when the button is clicked or the page scrolls more than
    // threshold / 2 below scrollOffset.
    var videoHintShown = false
    private var externalLaunched: Boolean = false
    // Set only in onAttach when the host is a TabbedActivity; stays null otherwise.
    private var tabbedActivity: TabbedActivity? = null

    // Returns false when the WebView used the back press to go back in its history, and true when
    // the caller should handle it: no view yet, view destroyed, or no history.
    fun handleBack(): Boolean {
        if (web != null && web.canGoBack()) {
            web.goBack()
            return false
        }
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        args?.let {
            pageUrl = baseUrl + args.getString("param1")
            secondParam = args.getString("param2")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_tab, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is TabbedActivity) {
            tabbedActivity = context
        }
    }

    // Without a TabbedActivity each read returns a fresh empty list, so adds and clears made
    // through it are not kept.
    val pendingUrls: MutableList<String>
        get() = tabbedActivity?.pendingItems ?: mutableListOf()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A pull to refresh also empties the collected urls and hides both the video and photo
        // buttons, since they refer to the old page.
        swiperefresh
            .setOnRefreshListener {
                web.reload()
                pendingUrls.clear()
                vid.setVisibility(View.GONE)
                floata.setVisibility(View.GONE)
                // The refresh indicator stops after a fixed 1 s, not when the page finishes; it is
                // skipped when activity is null.
                Handler().postDelayed(object : Runnable {
                    override fun run() {
                        activity?.runOnUiThread {
                            swiperefresh
                                .setRefreshing(false)
                        }
                    }
                }, 1000)
            }
        web.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Only the key-up consumes the back key; the matching key-down returns false.
                    if (event.action == KeyEvent.ACTION_UP && web.canGoBack()) {
                        web.goBack()
                        return true
                    }
                }
                return false
            }
        })
        // For example param1 "home.php" hides the ad view.
        if (pageUrl.endsWith(".php")) {
            ad.setVisibility(View.GONE)
        }
        // The first listener only opens the photo list when urls are pending; addPendingUrl
        // replaces it once the button is shown again.
        floata.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (pendingUrls.size > 0) {
                    PhotoListDialog().show(fragmentManager, "photos")
                } else {
                    v.setVisibility(View.GONE)
                }
            }
        })
        web.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                // With threshold 1000, offset 200 and scrollY 750, 750 - 200 = 550 > 500 clears
                // the hint; below that, each touch re-shows a hiding button. Returning false lets
                // the WebView still scroll.
                val scrollY: Int = web.scrollY
                if (scrollY - scrollOffset > (ScrollThresholds.threshold) / 2) {
                    videoHintShown = false
                }
                if (videoHintShown && vid.isOrWillBeHidden()) {
                    showVideoButton()
                }
                return false
            }
        })
        web.settings.javaScriptEnabled = true
        web.settings.defaultFontSize = 24
        web.settings.useWideViewPort = true
        web.webViewClient = object : WebViewClient() {
            // Url of the last mp4 whose button was clicked; the same url does not show the button
            // again.
            var lastUrl = ""
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                try {
                    // The checks run in order: a home.php link first empties the list, then a
                    // matching video link opens VideoDialog and cancels the navigation.
                    if (url.contains("home.php")) {
                        pendingUrls.clear()
                    }
                    if (url.contains("xx.fbcdn.net")) {
                        VideoDialog.newInstance(url).show(fragmentManager, "video")
                        web.stopLoading()
                        return true
                    }
                    // Any link that is not http(s) on a facebook.com host opens in another app,
                    // and the WebView is paused until onResume.
                    if (!isFacebookUrl(url)) {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(intent)
                        externalLaunched = true
                        web.onPause()
                        return true
                    }
                    view.loadUrl(url)
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Any exception cancels the navigation instead of letting the WebView load it.
                    return true
                }
                return false
            }

            override fun onLoadResource(
                view: WebView,
                url: String
            ) {
                // Resources containing "static" go straight to the default handling.
                if (url.contains("static")) {
                    super.onLoadResource(view, url)
                    return
                }
                if (url.contains("p")) {
                    // Index 8 is the ninth piece, counting "https:" and the empty piece after "//"
                    // as the first two.
                    val split: List<String> = url.split("/")
                    if (split.size > 9) {
                        if (split[8].contains("p")) {
                            super.onLoadResource(view, url)
                            return
                        }
                    }
                }
                // These thumbnail sizes are passed on without being collected.
                if (url.contains("static") || url.contains("80x80") || url.contains(
                        "74x74"
                    )
                    || url.contains("48x48") || url.contains("111x111") || url.contains("240x240")
                ) {
                    super.onLoadResource(view, url)
                } else {
                    try {
                        // view.url is the page being shown and url the resource. On story pages
                        // any ".jpg?" resource is collected, and the method returns before the mp4
                        // check.
                        if (view.url.contains("com/stories") && url.contains(".jpg?")) {
                            addPendingUrl(url)
                            return
                        }
                        // Photo pages collect image urls; feed pages reset the collected list
                        if (view.url.contains("photoset_token") || view.url.contains("photos.php") || view.url.contains(
                                "/photos/"
                            )
                        ) {
                            if (url.contains("content") && url.contains("fbcdn.net/v") && url.contains(
                                    ".jpg?"
                                )
                            ) {
                                addPendingUrl(url)
                            }
                        } else if (view.url.endsWith("book.com") || view.url.endsWith(
                                "home.php"
                            )
                        ) {
                            pendingUrls.clear()
                            if (floata.isOrWillBeShown()) {
                                floata.hide()
                            }
                        }
                        // Video handling runs only when AppData enables it. Otherwise the mp4
                        // falls through to the default handling.
                        if (url.contains(".mp4")) {
                            val appData = AppData.getInstance(context)
                            if (appData.isVideoDownloadEnabled()) {
                                if (url != lastUrl) {
                                    // Recording the scroll position here means the hint lasts
                                    // until the user scrolls half a threshold further down.
                                    scrollOffset = web.getScrollY()
                                    showVideoButton()
                                    // The listener is replaced for each new mp4, so a click opens
                                    // the most recent video url.
                                    vid
                                        .setOnClickListener(object : View.OnClickListener {
                                            override fun onClick(v: View) {
                                                lastUrl = url
                                                videoHintShown = false
                                                v.setVisibility(View.GONE)
                                                VideoDialog.newInstance(url).show(fragmentManager, "video")
                                                web.stopLoading()
                                            }
                                        })
                                }
                                return
                            }
                        }
                        super.onLoadResource(view, url)
                    } catch (e: Exception) {
                        // Any failure, for example a missing page url, falls back to the default
                        // handling.
                        super.onLoadResource(view, url)
                    }
                }
            }

            // The listener is only installed when the button turns visible. Unlike the first one,
            // it always hides the button and opens the list.
            private fun addPendingUrl(url: String) {
                pendingUrls.add(url)
                if (floata.getVisibility() != View.VISIBLE) {
                    floata.setVisibility(View.VISIBLE)
                    floata
                        .setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View) {
                                v.setVisibility(View.GONE)
                                PhotoListDialog().show(fragmentManager, "photos")
                            }
                        })
                }
            }
        }
        // The user agent is set before loadUrl so the first request already carries it.
        applyUserAgent()
        tabbedActivity?.setupWebChromeClient(web)
        web.loadUrl("https://m.$pageUrl")
    }

    private fun isFacebookUrl(url: String): Boolean {
        val uri = Uri.parse(url)
        val scheme = uri.scheme?.toLowerCase() ?: return false
        if (scheme != "http" && scheme != "https") return false
        val host = uri.host?.toLowerCase() ?: return false
        return host == "facebook.com" || host.endsWith(".facebook.com")
    }

    // Shows the button and posts its own 5 s hide. Each call adds another timer, and the touch
    // listener calls it again while videoHintShown stays true.
    private fun showVideoButton() {
        vid.show()
        videoHintShown = true
        Handler().postDelayed(object : Runnable {
            override fun run() {
                vid?.hide()
            }
        }, 5000)
    }

    // Picks one of two desktop user agent strings, depending on the AppData setting.
    private fun applyUserAgent() {
        val appData = AppData.getInstance(context)
        if (appData.isLinuxUserAgent()) {
            web
                .settings
                .setUserAgentString("Mozilla/5.0 (X11; Linux x86_64)")
        } else {
            web
                .settings
                .setUserAgentString("Mozilla/5.0 (X11; U; CrOS i686 9.10.0; en-US) AppleWebKit/532.5 (KHTML, like Gecko) Chrome/4.0.253.0 Safari/532.5")
        }
    }

    // Starts over from the tab's own page when the WebView is showing a url that contains
    // "login.php"; does nothing before the view exists.
    fun reloadIfLoginPage() {
        if (web != null) {
            if (web.getUrl().contains("login.php")) {
                web.loadUrl("https://m.$pageUrl")
            }
        }
    }

    // The WebView is destroyed together with the view; it is created anew the next time the view
    // is built.
    override fun onDestroyView() {
        super.onDestroyView()
        web.clearCache(true)
        web.destroy()
    }

    // Resumes a WebView that was paused after opening a link in another app.
    override fun onResume() {
        super.onResume()
        web.onResume()
    }

    companion object {
        /**
         * The keys "param1" and "param2" must match the ones onCreate reads.
         */
        fun newInstance(param1: String, param2: String): WebTabFragment {
            val fragment = WebTabFragment()
            val args = Bundle()
            args.putString("param1", param1)
            args.putString("param2", param2)
            fragment.arguments = args
            return fragment
        }
    }
}
