/*
 * Application subclass that sets up process-wide state: multidex is installed when the base
 * context attaches, then onCreate publishes appContext, initialises Preferences and starts push
 * notifications.
 */
package com.miviza.code.application

import android.app.Application
import android.content.Context

import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication

import com.miviza.code.help.Preferences
import com.pusher.pushnotifications.PushNotifications

class Auberge : MultiDexApplication() {
    var context: Context? = null

    companion object {
        lateinit var appContext: Application
    }

    override fun onCreate() {
        super.onCreate()
        // Set first so later code can read it; reading this lateinit property earlier throws.
        appContext = this
        Preferences.initPreferences(this)
        // Instance ID comes from the Pusher dashboard
        PushNotifications.start(appContext, "YOUR_PUSHER_INSTANCE_ID")

    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }


}
