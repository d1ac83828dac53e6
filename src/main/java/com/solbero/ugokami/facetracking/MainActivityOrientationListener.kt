/*
 * Feeds each orientation reading, with the activity's current phoneRotation, through
 * Orientation.follow; a changed result is stored, then applyRotation is called.
 */
package com.solbero.ugokami.facetracking

import android.view.OrientationEventListener

class MainActivityOrientationListener(private val activity: MainActivity) :
    OrientationEventListener(activity) {
    override fun onOrientationChanged(orientation: Int) {
        val followed = Orientation.follow(orientation, activity.phoneRotation)
        if (followed != activity.phoneRotation) {
            activity.phoneRotation = followed
            activity.applyRotation()
        }
    }
}
