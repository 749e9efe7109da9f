package com.rallelor.face

import android.app.ActivityManager
import android.content.Context

/**
 * The app's settings, kept in SharedPreferences. check turns video download on, check1 the Linux
 * user agent; both are off until set.
 */
class AppData private constructor(private val context: Context) {

    private val preferences = context.getSharedPreferences("app_data", Context.MODE_PRIVATE)
    private var check = false
    private var check1 = false

    fun isCheck(): Boolean = check

    fun setCheck(value: Boolean) {
        check = value
        preferences.edit().putBoolean("check", value).apply()
    }

    fun isCheck1(): Boolean = check1

    fun setCheck1(value: Boolean) {
        check1 = value
        preferences.edit().putBoolean("check1", value).apply()
    }

    fun isVideoDownloadEnabled(): Boolean = isCheck()

    fun isLinuxUserAgent(): Boolean = isCheck1()

    companion object {
        private var instance: AppData? = null

        /**
         * One instance per application; a context of another application replaces it.
         */
        fun getInstance(context: Context?): AppData {
            val current = instance
            if (current != null && (context == null || current.context === context.applicationContext)) {
                return current
            }
            return AppData(context!!.applicationContext).also { instance = it }
        }

        /**
         * Reads the saved values into the instance.
         */
        fun load() {
            instance?.let {
                it.check = it.preferences.getBoolean("check", false)
                it.check1 = it.preferences.getBoolean("check1", false)
            }
        }

        /**
         * How many pages the device can keep alive: one for each 32 MB of its memory class.
         */
        fun pageLimit(): Int {
            val activityManager = instance?.context?.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            return (activityManager?.memoryClass ?: 0) / 32
        }
    }
}
