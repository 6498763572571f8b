/*
 * Keeps a weak reference to the Activity most recently created, started or resumed, and
 * currentActivity() gives null once that Activity is destroyed or collected. The callbacks run
 * only after registration with the Application.
 */
package lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle

import java.lang.ref.WeakReference

// Follows the current Activity for the plugin, weakly, so a destroyed Activity is not kept alive.
object ActivityTracker : Application.ActivityLifecycleCallbacks {
    private var current: WeakReference<Activity>? = null

    fun currentActivity(): Activity? = current?.get()

    private fun track(activity: Activity) {
        current = WeakReference(activity)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = track(activity)
    override fun onActivityStarted(activity: Activity) = track(activity)
    override fun onActivityResumed(activity: Activity) = track(activity)
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    /**
     * Clears only when the tracked Activity is the one destroyed, so an older Activity finishing
     * after a newer one resumed keeps the newer one.
     */
    override fun onActivityDestroyed(activity: Activity) {
        if (current?.get() === activity) current = null
    }
}
