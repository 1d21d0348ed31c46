// Stand-in for Pusher Beams' PushNotifications (the Pusher library is not usable with this build).
// It keeps the device's interests and hands a message published to one of them to the listener
// set for the activity that is on screen. publish() is the entry point a test or a run calls in
// place of the push service.
package com.pusher.pushnotifications

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import com.google.firebase.messaging.RemoteMessage

object PushNotifications {
    private val interests = LinkedHashSet<String>()
    private var instanceId: String? = null
    private var application: Application? = null
    private var visibleActivity: Activity? = null
    private var listenerActivity: Activity? = null
    private var listener: PushNotificationReceivedListener? = null

    @JvmStatic
    fun start(context: Context, instanceId: String) {
        val app = context.applicationContext as Application
        if (application === app) return
        application = app
        this.instanceId = instanceId
        app.registerActivityLifecycleCallbacks(
            object : Application.ActivityLifecycleCallbacks {
                override fun onActivityResumed(activity: Activity) { visibleActivity = activity }
                override fun onActivityPaused(activity: Activity) {
                    if (visibleActivity === activity) visibleActivity = null
                }
                override fun onActivityDestroyed(activity: Activity) {
                    if (listenerActivity === activity) { listenerActivity = null; listener = null }
                }
                override fun onActivityCreated(activity: Activity, state: Bundle?) {}
                override fun onActivityStarted(activity: Activity) {}
                override fun onActivityStopped(activity: Activity) {}
                override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
            })
    }

    @JvmStatic
    fun addDeviceInterest(interest: String) { synchronized(interests) { interests.add(interest) } }

    @JvmStatic
    fun removeDeviceInterest(interest: String) { synchronized(interests) { interests.remove(interest) } }

    @JvmStatic
    fun setOnMessageReceivedListenerForVisibleActivity(
        activity: Activity, listener: PushNotificationReceivedListener
    ) {
        listenerActivity = activity
        this.listener = listener
    }

    /**
     * Publishes a message to an interest. It reaches the app, on the main thread, only when this
     * device subscribed to the interest and the listener's activity is on screen. Returns whether
     * the device was subscribed.
     */
    @JvmStatic
    fun publish(interest: String, data: Map<String, String>): Boolean {
        if (!synchronized(interests) { interests.contains(interest) }) return false
        Handler(Looper.getMainLooper()).post {
            val l = listener
            if (l != null && listenerActivity != null && listenerActivity === visibleActivity) {
                l.onMessageReceived(RemoteMessage(data))
            }
        }
        return true
    }
}
