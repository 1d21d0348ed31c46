/*
 * Public entry point: one instance per process, created lazily, whose instance methods all forward
 * to a single SdkCore. Every static method goes through initialize first, so whichever is called
 * first builds the core on the application context and starts the real-time log manager. Later
 * calls find the instance and change nothing, so a callback passed after the first call is
 * ignored.
 */
package kr.co.fenvalix.sdk;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import java.util.ArrayList;

import kr.co.fenvalix.doorlock.L;

public class DoorLockSdk {
    /**
     * Action names take this package name as prefix, so ACTION_RESULT becomes
     * kr.co.fenvalix.sdk.ACTION_RESULT.
     */
    private static final String ACTION_PREFIX = DoorLockSdk.class.getPackage().getName();

    public static final String ACTION_RESULT = ACTION_PREFIX + ".ACTION_RESULT";

    public static int initialize(Context context) {
        return initialize(context, null);
    }

    public static int initialize(Context context, SdkCallback callback) {
        if (sDoorLockSdk == null) {
            RealTimeLogManager.start(context);
            sDoorLockSdk = new DoorLockSdk(context.getApplicationContext(), callback);

            // Runs only on the first initialization, after the core constructor has already logged
            // its version line.
            L.setLog(false);
            return ResultCode.SUCCESS;
        }

        return ResultCode.ALREADY_REQUESTED;
    }

    /**
     * The RSSI is stored even when the SDK already existed, and the ALREADY_REQUESTED result of
     * initialize is dropped. A -1 from setRssi becomes ERROR_INVALID_RSSI; any other value becomes
     * SUCCESS.
     */
    public static int initialize(Context context, int rssi) {
        initialize(context);

        if (sDoorLockSdk.setRssi(rssi) == -1)
            return ResultCode.ERROR_INVALID_RSSI;
        else
            return ResultCode.SUCCESS;
    }

    public static DoorLockSdk getInstance(Context context) {
        initialize(context);
        return sDoorLockSdk;
    }

    /**
     * Makes sure the SDK exists, then passes the IntentService class on to SdkServiceCallback.
     */
    public static void setIntentService(Context context, Class<? extends IntentService> intentService) {
        initialize(context);
        SdkServiceCallback.setServiceClass(intentService);
    }

    private static DoorLockSdk sDoorLockSdk;

    private DoorLockSdk(Context context) {
        this(context, null);
    }

    private DoorLockSdk(Context context, SdkCallback callback) {
        mCore = new SdkCore(context, callback);
    }

    int setRssi(int rssi) {
        return mCore.setRssi(rssi);
    }

    public ArrayList<String> issued() {
        return mCore.getIssuedIds();
    }

    public int issue(String token, IssueCallback callbacks) {
        return mCore.issue(token, callbacks);
    }

    public int cancel(String referenceId) {
        return mCore.cancel(referenceId);
    }

    public int start(PendingIntent pendingIntent) {
        return mCore.startWithIntent(pendingIntent);
    }

    public int start(Notification notification) {
        return mCore.startService(notification);
    }

    public int stop() {
        return mCore.stop();
    }

    public int setAutoCloseTime(String referenceId, int autoCloseTime) {
        return mCore.setAutoCloseTime(referenceId, autoCloseTime);
    }

    public String getVersion() {
        return SdkCore.getVersion();
    }

    private SdkCore mCore;
}
