/*
 * SdkCallback that returns the fixed Notification it was built with, whatever context asks for it.
 * SdkCore installs it when the service starts.
 */
package kr.co.fenvalix.sdk;

import android.app.Notification;
import android.content.Context;

final class NotificationCallback implements SdkCallback {
    NotificationCallback(SdkCore core, Notification notification) {
        this.core = core;
        this.notification = notification;
    }

    @Override
    public final Notification getNotification(Context context) {
        return notification;
    }

    private SdkCore core;
    private Notification notification;
}
