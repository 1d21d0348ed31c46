/*
 * Does the SDK's work behind DoorLockSdk. It keeps state in SdkServiceCallback and drives the lock
 * service through ServiceManager. The constructor sets up the API client, the key store and the
 * callback store, and only then starts the service manager. Issuing runs a network request on an
 * AsyncTask and stores the returned Issue. Starting needs at least one stored issue; it installs
 * the notification and sets the started flag, and stopping clears both. While the started flag is
 * set, issuing and changing the auto-close time are refused with ERROR_SERVICE_RUNNING.
 */
package kr.co.fenvalix.sdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import kr.co.fenvalix.api.DoorLockApi;
import kr.co.fenvalix.api.KeyStoreHelper;
import kr.co.fenvalix.doorlock.L;
import kr.co.fenvalix.doorlock.service.ServiceManager;

final class SdkCore {
    SdkCore(Context context, SdkCallback callback) {
        this.context = context;

        DoorLockApi.initialize();
        KeyStoreHelper.initialize(this.context);
        SdkServiceCallback.init(this.context, callback);
        ServiceManager.start(context);

        L.d(L.V.S, "DoorLockSdk : " + getVersion() + ", release, ");
    }

    final int setRssi(int rssi) {
        return SdkServiceCallback.saveRssi(context, rssi);
    }

    final ArrayList<String> getIssuedIds() {
        return SdkServiceCallback.getReferenceIds(context);
    }

    /**
     * Returns SUCCESS as soon as the task is queued; the real outcome reaches the callback later,
     * on the main thread, from onPostExecute.
     */
    final int issue(String token, IssueCallback callback) {
        if (SdkServiceCallback.isStart(context))
            return ResultCode.ERROR_SERVICE_RUNNING;

        new IssueTask(token, callback).execute();
        return ResultCode.SUCCESS;
    }

    final int cancel(String referenceId) {
        return SdkServiceCallback.removeIssue(context, referenceId);
    }

    /**
     * On API 26 and later a notification needs a channel, so a low-importance channel named
     * Service, with no badge, vibration or lights, is created first; creating it again on later
     * starts is allowed. Older versions build without a channel. Either way the notification shows
     * only the system lock icon and opens the given PendingIntent.
     */
    final int startWithIntent(PendingIntent pendingIntent) {
        NotificationCompat.Builder builder;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            final NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            final NotificationChannel channel =
                    new NotificationChannel("Service", "Service", NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.enableVibration(false);
            channel.enableLights(false);
            notificationManager.createNotificationChannel(channel);

            builder = new NotificationCompat.Builder(context, "Service")
                    .setSmallIcon(android.R.drawable.ic_lock_idle_lock)
                    .setContentIntent(pendingIntent);
        } else {
            builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(android.R.drawable.ic_lock_idle_lock)
                    .setContentIntent(pendingIntent);
        }

        return startService(builder.build());
    }

    final int startService(Notification notification) {
        // Refuses with ERROR_ISSUE when no issue is stored, before any state is changed.
        if (SdkServiceCallback.getReferenceIds(context).size() <= 0)
            return ResultCode.ERROR_ISSUE;

        L.d(L.V.S, "DoorLockSdk : " + getVersion() + ", release, ");
        SdkServiceCallback.setAppCallback(new NotificationCallback(this, notification));
        SdkServiceCallback.setStart(context, true);
        ServiceManager.start(context);
        return ResultCode.SUCCESS;
    }

    /**
     * Acts only while the started flag is set. It clears the app callback and the flag, then stops
     * the manager, undoing startService.
     */
    final int stop() {
        if (!SdkServiceCallback.isStart(context))
            return ResultCode.NOT_REQUESTED;

        SdkServiceCallback.setAppCallback(null);
        SdkServiceCallback.setStart(context, false);
        ServiceManager.stop();
        return ResultCode.SUCCESS;
    }

    final int setAutoCloseTime(String referenceId, int autoCloseTime) {
        if (SdkServiceCallback.isStart(context))
            return ResultCode.ERROR_SERVICE_RUNNING;

        // The accepted range is -1 to 60 inclusive. For example, -1, 0 and 60 pass, while -2 or 61
        // return ERROR_AUTO_CLOSE_VALUE.
        if (autoCloseTime < -1 || autoCloseTime > 60)
            return ResultCode.ERROR_AUTO_CLOSE_VALUE;

        return SdkServiceCallback.updateAutoCloseTime(context, referenceId, autoCloseTime);
    }

    static String getVersion() {
        // Formats to 3.0.0(1341242_f7f26d0a_1341240_f7f26d0a).
        return String.format("%s(%s_%s)", "3.0.0", "1341242_f7f26d0a", "1341240_f7f26d0a");
    }

    /**
     * A raw AsyncTask, so the result arrives as an Object and is cast back to ApiResponse in
     * onPostExecute.
     */
    private final class IssueTask extends AsyncTask {
        IssueTask(String token, IssueCallback callback) {
            super();
            this.callback = callback;
            // Newlines are stripped from the token before it is sent; a null token throws here, on
            // the caller's thread.
            this.token = token.replaceAll("\n", "");
        }

        @Override
        protected final ApiResponse doInBackground(Object[] objects) {
            return new ApiClient(context).issueKey(token);
        }

        @Override
        protected final void onPostExecute(Object o) {
            ApiResponse response = (ApiResponse) o;
            super.onPostExecute(response);

            // Only 200 counts as success: the body is parsed as an Issue and stored before the
            // callback fires. 422 becomes ERROR_EXIST_ISSUE. Because isSuccess is not consulted,
            // every other code, such as 201 or the 408 default of ApiResponse, becomes
            // ERROR_SERVER.
            switch (response.getCode()) {
                case HttpURLConnection.HTTP_OK:
                    Issue issue = ApiClient.gson().fromJson(response.getMessage(), Issue.class);
                    SdkServiceCallback.addIssue(context, issue);
                    callback.onResult(ResultCode.SUCCESS);
                    break;

                case 422:
                    callback.onResult(ResultCode.ERROR_EXIST_ISSUE);
                    break;

                default:
                    callback.onResult(ResultCode.ERROR_SERVER);
                    break;
            }
        }

        private IssueCallback callback;
        private String token;
    }

    private Context context;
}
