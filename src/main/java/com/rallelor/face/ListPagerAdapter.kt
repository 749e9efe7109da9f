/*
 * Supplies a pager with one WebPhotoDialog page per string in items, built on demand for each
 * position from 0 until items.size.
 */
package com.rallelor.face

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter

class ListPagerAdapter(fm: FragmentManager?,private  val items: List<String>) : FragmentStatePagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        return WebPhotoDialog.newInstance(items[position])
    }

    override fun getCount(): Int = items.size
}
