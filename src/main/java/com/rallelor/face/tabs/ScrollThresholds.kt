package com.rallelor.face.tabs

/**
 * Holds the scroll threshold value.
 */
object ScrollThresholds {
    /**
     * The scroll threshold; half of it is the scroll distance that resets the video button hint.
     */
    var threshold: Int = 1000
        /**
         * Only this object can change it, so the touch listener's 500 px check stays fixed.
         */
        private set
}
