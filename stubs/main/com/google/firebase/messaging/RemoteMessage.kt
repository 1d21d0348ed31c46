// Stand-in for Firebase Cloud Messaging's RemoteMessage (not usable with this build): the data
// map of one push message, as the push stand-in hands it to the app.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>)
