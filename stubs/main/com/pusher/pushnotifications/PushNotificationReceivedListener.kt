// Stand-in for Pusher Beams' listener interface (the Pusher library is not usable with this build).
package com.pusher.pushnotifications

import com.google.firebase.messaging.RemoteMessage

interface PushNotificationReceivedListener {
    fun onMessageReceived(remoteMessage: RemoteMessage)
}
