/*
 * Supplies the Notification the SDK shows for its service, given a Context.
 */
package kr.co.fenvalix.sdk;

import android.app.Notification;
import android.content.Context;

public interface SdkCallback {
    Notification getNotification(Context context);
}
