/*
 * Keeps two on/off settings in memory and writes each change straight to the private "app_data"
 * preferences file. The getters read only the in-memory copy, which starts false. The saved values
 * reach it only when load() runs on the current instance. The companion holds the single instance
 * that getInstance creates and that load and pageLimit read.
 */
package com.rallelor.face

import android.app.ActivityManager
import android.content.Context

/**
 * The app's settings, kept in SharedPreferences under "check" (video download) and "check1" (the
 * Linux user agent); both are off until set.
 */
class AppData private constructor(private val context: Context) {

    private val preferences = context.getSharedPreferences("app_data", Context.MODE_PRIVATE)
    private var videoDownloadEnabled = false
    private var linuxUserAgent = false

    fun isVideoDownloadEnabled(): Boolean = videoDownloadEnabled

    fun setVideoDownloadEnabled(value: Boolean) {
        videoDownloadEnabled = value
        preferences.edit().putBoolean("check", value).apply()
    }

    fun isLinuxUserAgent(): Boolean = linuxUserAgent

    fun setLinuxUserAgent(value: Boolean) {
        linuxUserAgent = value
        preferences.edit().putBoolean("check1", value).apply()
    }

    companion object {
        private var instance: AppData? = null

        /**
         * One instance per application; a context of another application replaces it.
         */
        fun getInstance(context: Context?): AppData {
            val current = instance
            // A null context reuses whatever instance exists. The first call needs a real context,
            // because with no instance the !! throws.
            if (current != null && (context == null || current.context === context.applicationContext)) {
                return current
            }
            // A new instance starts with both flags false; call load() after it to pick up the
            // saved values.
            return AppData(context!!.applicationContext).also { instance = it }
        }

        /**
         * Reads the saved values into the instance.
         */
        fun load() {
            instance?.let {
                it.videoDownloadEnabled = it.preferences.getBoolean("check", false)
                it.linuxUserAgent = it.preferences.getBoolean("check1", false)
            }
        }

        /**
         * How many pages the device can keep alive: one for each 32 MB of its memory class.
         */
        fun pageLimit(): Int {
            val activityManager = instance?.context?.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            // Integer division drops the remainder, so 100 MB gives 3 and 128 MB gives 4. With no
            // instance or no ActivityManager the result is 0.
            return (activityManager?.memoryClass ?: 0) / 32
        }
    }
}
