/*
 * Shows the host activity's pending items as swipeable pages in a dialog, with buttons to download
 * the item on the current page or to close. onViewCreated sorts the activity's pendingItems in
 * place and gives ListPagerAdapter a copy, so a pager position points to the same item in both
 * lists while pendingItems is unchanged. onDestroyView then empties pendingItems and hides the
 * activity's fab. The host must be a TabbedActivity, or the casts throw.
 */
package com.rallelor.face

import android.annotation.TargetApi
import android.os.Build
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import com.rallelor.face.tabs.PageTransformer
import com.small.miniface2.R

class PhotoListDialog : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.photo_list, container, false)
    }


    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = activity as TabbedActivity
        // The sort has to come before the copy so that page order matches pendingItems, which the
        // down button indexes. For example, ["b.jpg", "a.jpg"] becomes ["a.jpg", "b.jpg"], so page
        // 0 downloads a.jpg.
        activity.pendingItems.sort()
        val list: MutableList<String> = mutableListOf()
        list.addAll(activity.pendingItems)
        val adapter = ListPagerAdapter(childFragmentManager, list)
        view.findViewById<ViewPager>(R.id.pager).adapter = adapter
        view.findViewById<ImageButton>(R.id.down)
                .setOnClickListener {
                    // The pager's current position is looked up in the activity's list, not in the
                    // adapter's copy.
                    activity.startDownload(activity.pendingItems[view.findViewById<ViewPager>(R.id.pager).currentItem])
                }
        view.findViewById<ImageButton>(R.id.close)
                .setOnClickListener { dismiss() }
        view.findViewById<ViewPager>(R.id.pager)
                .setPageTransformer(true, PageTransformer())
    }

    override fun onDestroyView() {
        super.onDestroyView()
        val activity = activity as TabbedActivity
        // Closing the dialog in any way discards every pending item.
        activity.pendingItems.clear()
        activity.hideFab()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Light_NoActionBar)
    }
}
