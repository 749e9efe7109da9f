/*
 * Drives the settings page at pager position 6 end to end. Its two check boxes set both AppData
 * flags and, once the main looper advances, recreate the activity. The recreated first tab then
 * uses the Linux user agent. A later activity shows both boxes checked, and the page's back button
 * returns to the first tab.
 */
package com.rallelor.face

import android.os.Looper
import com.rallelor.face.tabs.WebTabFragment
import kotlinx.android.synthetic.main.activity_tabbed.container
import kotlinx.android.synthetic.main.fragment_tab.web
import kotlinx.android.synthetic.main.menu_layout.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MenuFragmentTest {

    /**
     * Shows position 6 and idles the looper, so that instantiateItem returns the fragment the
     * pager already made.
     */
    private fun settingsPage(activity: TabbedActivity): MenuFragment {
        activity.container.currentItem = 6
        shadowOf(Looper.getMainLooper()).idle()
        return activity.container.adapter!!.instantiateItem(activity.container, 6) as MenuFragment
    }

    @Test
    fun checkBoxesSaveTheSettingsAndRecreateTheActivityWhichUsesThem() {
        val controller = Robolectric.buildActivity(TabbedActivity::class.java).setup()
        val first = controller.get()
        val menu = settingsPage(first)
        // Each Robolectric test has a new Application, so getInstance replaces any instance left
        // by an earlier test and both flags start false.
        assertFalse(menu.check.isChecked || menu.check1.isChecked)
        menu.check.performClick()
        menu.check1.performClick()
        assertTrue(AppData.getInstance(first).isVideoDownloadEnabled() && AppData.getInstance(first).isLinuxUserAgent())
        // The settings are saved at once, but the recreation has not happened yet, so the
        // controller still holds the first activity.
        assertEquals(first, controller.get())
        // Advancing the looper one second lets the posted recreation run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        val recreated = controller.get()
        assertTrue(recreated !== first)
        val home = recreated.container.adapter!!.instantiateItem(recreated.container, 0) as WebTabFragment
        assertEquals("Mozilla/5.0 (X11; Linux x86_64)", home.web.settings.userAgentString)
        // A new activity reads the preferences saved earlier in this test, so its boxes come up
        // checked.
        val later = Robolectric.buildActivity(TabbedActivity::class.java).setup().get()
        val shown = settingsPage(later)
        assertTrue(shown.check.isChecked && shown.check1.isChecked)

        shown.back.performClick()
        assertEquals(0, later.container.currentItem)
    }
}
