/*
 * Publishes whether any activity is currently resumed as a boolean StateFlow. Resume adds the
 * activity to a set and sets true. Pause or destroy removes it and recomputes visibility from the
 * set, and the other lifecycle callbacks are ignored.
 */
package com.welrilio.messenger.network

import android.app.Activity
import android.app.Application
import android.os.Bundle
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object AppForeground : Application.ActivityLifecycleCallbacks {
    private val resumed = mutableSetOf<Activity>()
    private val mutable = MutableStateFlow(false)
    val visible: StateFlow<Boolean> = mutable.asStateFlow()

    override fun onActivityResumed(activity: Activity) {
        resumed += activity
        mutable.value = true
    }

    override fun onActivityPaused(activity: Activity) {
        resumed -= activity
        // Recomputing from the set, instead of clearing a flag, keeps visible true while any other
        // resumed activity is still tracked.
        mutable.value = resumed.isNotEmpty()
    }

    override fun onActivityDestroyed(activity: Activity) {
        resumed -= activity
        mutable.value = resumed.isNotEmpty()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
}
