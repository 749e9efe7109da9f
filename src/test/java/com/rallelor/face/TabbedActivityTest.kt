package com.rallelor.face

import android.app.ActivityManager
import android.content.Context
import com.rallelor.face.tabs.WebTabFragment
import kotlinx.android.synthetic.main.activity_tabbed.*
import org.junit.Assert.assertEquals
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
}
