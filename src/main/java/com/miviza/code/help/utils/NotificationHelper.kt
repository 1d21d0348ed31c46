/*
 * Posts a high-priority notification whose heads-up view shows the title and message in a custom
 * layout and whose tap opens DashboardActivity. createNotification builds the PendingIntent,
 * builder and RemoteViews, creates the channel on Android 8.0 and later, then posts with the fixed
 * id 0, so each post replaces the last. A null context makes it do nothing.
 */
package com.miviza.code.help.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import com.miviza.code.R
import com.miviza.code.ui.activities.dashbaord.DashboardActivity

class NotificationHelper(private val mContext: Context?) {
    private var mNotificationManager: NotificationManager? = null
    private var mBuilder: NotificationCompat.Builder? = null

    fun createNotification(title: String?, message: String?, notiType: String?) {

        if (mContext != null) {

            // CLEAR_TOP with SINGLE_TOP reuses a DashboardActivity already in the task instead of
            // stacking a new copy.
            val intent = Intent(mContext, DashboardActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            Log.e("notiType layout", "$notiType" + "showNotification")
            Constants.NOTIFICATION_TYPE = notiType ?: "0"
            // The type string doubles as the request code, so "1" and "2" get separate
            // PendingIntents, while FLAG_UPDATE_CURRENT refreshes one with the same code; a null
            // type uses 0, and a non-numeric type makes toInt() throw NumberFormatException.
            val pendingIntent: PendingIntent?
            pendingIntent = PendingIntent.getActivity(mContext,
                notiType?.toInt() ?: 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)


            Log.e("custom layout", "showNotification")
            // Using RemoteViews to bind custom layouts into Notification
            val remoteViews = RemoteViews(mContext.packageName, R.layout.notification_banner)

            mBuilder =
                NotificationCompat.Builder(mContext, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(getNotificationIcon()) //a resource for your custom small icon
                    .setContentTitle(title) //the "title" value you sent in your notification
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentText(message) //ditto
                    .setAutoCancel(true)  //dismisses the notification on click
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                    .setCustomHeadsUpContentView(remoteViews)
                    .setContentIntent(pendingIntent)

            // Title and message share one TextView, joined by a newline; a null value shows as the
            // text "null".
            remoteViews.setTextViewText(R.id.txtNotification, "$title\n$message")

            mNotificationManager =
                mContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager


            // Channels exist only from API 26; on older versions the builder's priority, defaults
            // and sound apply instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val importance = android.app.NotificationManager.IMPORTANCE_MAX
                val notificationChannel =
                    NotificationChannel(
                        NOTIFICATION_CHANNEL_ID,
                        "NOTIFICATION_CHANNEL_NAME", importance
                    )

                notificationChannel.enableLights(true)
                notificationChannel.lightColor = Color.RED
                notificationChannel.enableVibration(true)
                notificationChannel.vibrationPattern =
                    longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)

                mBuilder?.setChannelId(NOTIFICATION_CHANNEL_ID)
                mNotificationManager?.createNotificationChannel(notificationChannel)

            }
            // Tapping anywhere on the custom banner fires the same PendingIntent as the
            // notification itself.
            remoteViews.setOnClickPendingIntent(R.id.notification_layout, pendingIntent)
            mNotificationManager?.notify(0, mBuilder?.build())


        }
    }





    /**
     * Both branches return ic_launcher, so every API level gets the same icon.
     */
    private fun getNotificationIcon(): Int {
        var useWhiteIcon = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP
        return if (useWhiteIcon) R.mipmap.ic_launcher else R.mipmap.ic_launcher
    }

    companion object {
        /**
         * Readable everywhere but settable only inside this class; it names both the channel and
         * the builder's channel.
         */
        var NOTIFICATION_CHANNEL_ID = "10001"
            private set
    }
}
