// Stand-in for the ad SDK, which no registry here serves: there is no splash ad to disable.
package com.startapp.android.publish.adsCommon

class StartAppAd {
    companion object {
        fun disableSplash() {
        }
    }
}
