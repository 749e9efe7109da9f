/*
 * Sets each ViewPager page's alpha from its offset: 1 when centred, 0.5 half off, 0 a full page
 * away.
 */
package com.rallelor.face.tabs

import android.support.v4.view.ViewPager
import android.view.View

/**
 * Pages slide as usual and fade out as they leave the screen.
 */
class PageTransformer : ViewPager.PageTransformer {

    override fun transformPage(page: View, position: Float) {
        page.alpha = Math.max(0f, 1f - Math.abs(position))
    }
}
