// Stand-in for the ad SDK, which no registry here serves: it shows no ads and lets the app run.
package com.startapp.android.publish.adsCommon

import android.content.Context

object StartAppSDK {
    /**
     * This stub ignores all three arguments; the real SDK's init registers the app with the given
     * ID and turns return ads on or off.
     */
    fun init(context: Context, appId: String, returnAds: Boolean) {
    }
}
