/*
 * Builds TabbedActivity through Robolectric's full lifecycle and prints its title, page count and
 * off-screen limit. It then visits every page, printing each page's fragment class and "param1"
 * argument. Last, it prints the URL the first tab's WebView loaded.
 */
package com.rallelor.face

import android.os.Looper
import android.support.v4.app.Fragment
import com.rallelor.face.tabs.WebTabFragment
import kotlinx.android.synthetic.main.activity_tabbed.*
import kotlinx.android.synthetic.main.fragment_tab.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start: launches TabbedActivity in Robolectric, its host here, and prints what it
 * shows. Run it with: mvn -B -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner::class)
class Launch {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(TabbedActivity::class.java).setup().get()
        val adapter = activity.container.adapter!!
        println("${activity.title}: ${adapter.count} pages, off-screen page limit ${activity.container.offscreenPageLimit}")
        for (position in 0 until adapter.count) {
            activity.container.currentItem = position
            // Runs the work the page change posted to the main looper before the page's fragment
            // is asked for.
            shadowOf(Looper.getMainLooper()).idle()
            val page = adapter.instantiateItem(activity.container, position)
            // A page with no arguments, such as the settings page, prints an empty name.
            println("page $position: ${page.javaClass.simpleName} ${(page as Fragment).arguments?.getString("param1") ?: ""}")
        }
        activity.container.currentItem = 0
        val firstTab = adapter.instantiateItem(activity.container, 0) as WebTabFragment
        // The shadow's last loaded URL is null if the WebView never loaded one.
        println("first tab loaded: ${shadowOf(firstTab.web).lastLoadedUrl}")
    }
}
