/*
 * Opens a URL in a full-screen WebView dialog with zoom and JavaScript enabled. newInstance stores
 * the URL in the arguments under "murl". onViewCreated reads it, sets up the WebView and loads it,
 * but only when arguments exist, so a dialog built without them stays blank. onPause and onResume
 * pass the fragment's lifecycle on to the WebView.
 */
package com.rallelor.face

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import com.small.miniface2.R

class WebPhotoDialog : DialogFragment() {
    private var url: String? = null
    /**
     * Tag for the Log.e call that records each loaded URL.
     */
    private val logTag = "PhotoDialog"
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.photo, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val bundle = arguments
        if (bundle != null) {
            url = bundle.getString("murl")
            val settings = view.findViewById<WebView>(R.id.web).settings
            // Built-in zoom with displayZoomControls off allows pinch zoom without the on-screen
            // zoom buttons.
            settings.builtInZoomControls = true
            view.findViewById<WebView>(R.id.web).settings.displayZoomControls = false
            view.findViewById<WebView>(R.id.web).settings.javaScriptEnabled = true
            // Together with useWideViewPort, this lays the page out at a wide viewport and then
            // zooms out to fit the screen width.
            view.findViewById<WebView>(R.id.web).settings.loadWithOverviewMode = true
            view.findViewById<WebView>(R.id.web).settings.useWideViewPort = true
            view.findViewById<WebView>(R.id.web).webChromeClient = WebChromeClient()
            // Setting a WebViewClient keeps link navigation inside this WebView instead of passing
            // it to another app.
            view.findViewById<WebView>(R.id.web).webViewClient = WebViewClient()
            Log.e(logTag," $url")
            view.findViewById<WebView>(R.id.web).loadUrl(url)
        }
    }

    override fun onPause() {
        super.onPause()
        // Pauses WebView processing, such as animations, while the dialog is not in the
        // foreground. onResume undoes this.
        view?.findViewById<WebView>(R.id.web)?.onPause()
    }

    override fun onResume() {
        super.onResume()
        view?.findViewById<WebView>(R.id.web)?.onResume()
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    companion object Factory {

        /**
         * Use this instead of the constructor. The "murl" key must match the one onViewCreated
         * reads.
         */
        fun newInstance(url: String): WebPhotoDialog {
            val args = Bundle()
            args.putString("murl", url)
            val fragment = WebPhotoDialog()
            fragment.arguments = args
            return fragment
        }
    }


}
