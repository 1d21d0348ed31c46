/*
 * addIssue, removeIssue, setStart and updateAutoCloseTime load Codes, change it and save it;
 * saveRssi writes only the signal level. Each successful change ends with updateMobileKeys, so
 * ServiceProperty matches storage at once, and onStart runs the same rebuild when the service
 * starts. init registers the single instance with ServiceManager and must run before the service
 * reports anything. Results and real-time status are recorded through RealTimeLogManager, results
 * and auto-close events are relayed as broadcasts, and the notification comes from the app's
 * SdkCallback.
 */
package kr.co.fenvalix.sdk;

import android.app.IntentService;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;

import kr.co.fenvalix.doorlock.L;
import kr.co.fenvalix.doorlock.entity.ControlResult;
import kr.co.fenvalix.doorlock.entity.MobileKey;
import kr.co.fenvalix.doorlock.service.ServiceCallback;
import kr.co.fenvalix.doorlock.service.ServiceManager;
import kr.co.fenvalix.doorlock.service.ServiceProperty;

/**
 * Joins SdkCore to ServiceManager. The issued keys, the running flag and the RSSI are kept in
 * SharedPreferences (Codes as JSON). While started, every issued code is a MobileKey in
 * ServiceProperty, and the service's results are relayed as DoorLockSdk.ACTION_RESULT broadcasts.
 */
final class SdkServiceCallback implements ServiceCallback {
    /**
     * Private preferences file that holds the Codes JSON and the RSSI threshold.
     */
    private static final String PREFERENCES = "kr.co.fenvalix.sdk";
    private static final String KEY_CODES = "Codes";
    private static final String KEY_RSSI = "Rssi";

    /**
     * The only instance, the one handed to ServiceManager by init.
     */
    private static final SdkServiceCallback sInstance = new SdkServiceCallback();
    /**
     * Replaced by init or setAppCallback; when null, getNotification returns null.
     */
    private static SdkCallback sAppCallback;
    /**
     * Optional IntentService that receives a copy of every relayed result.
     */
    private static Class<? extends IntentService> sServiceClass;

    private SdkServiceCallback() {
    }

    static void init(Context context, SdkCallback callback) {
        sAppCallback = callback;
        ServiceManager.setCallback(sInstance);
    }

    static void setServiceClass(Class<? extends IntentService> serviceClass) {
        sServiceClass = serviceClass;
    }

    static void setAppCallback(SdkCallback callback) {
        sAppCallback = callback;
    }

    /**
     * Accepts a signal strength a scan can report, -127 to -1 dBm; returns -1 for any other value.
     * A lock is opened only at or above it.
     */
    static int saveRssi(Context context, int rssi) {
        if (rssi < -127 || rssi >= 0)
            return -1;

        // apply writes to disk later, but the in-memory preferences change at once, so
        // updateMobileKeys already sees the new value.
        preferences(context).edit().putInt(KEY_RSSI, rssi).apply();
        updateMobileKeys(context);
        return ResultCode.SUCCESS;
    }

    static boolean isStart(Context context) {
        return load(context).isStart();
    }

    /**
     * The running flag is stored inside Codes, so it persists together with the keys.
     */
    static void setStart(Context context, boolean start) {
        Codes codes = load(context);
        codes.setStart(start);
        save(context, codes);
        updateMobileKeys(context);
    }

    static ArrayList<String> getReferenceIds(Context context) {
        return load(context).getReferenceIds();
    }

    static String getReferenceId(Context context, String doorLock) {
        return load(context).getReferenceId(doorLock);
    }

    static void addIssue(Context context, Issue issue) {
        Codes codes = load(context);
        codes.addIssue(issue);
        save(context, codes);
        updateMobileKeys(context);
    }

    static int removeIssue(Context context, String referenceId) {
        Codes codes = load(context);
        // An unknown reference id returns ERROR_ISSUE and saves nothing.
        if (!codes.removeIssue(referenceId))
            return ResultCode.ERROR_ISSUE;

        save(context, codes);
        updateMobileKeys(context);
        return ResultCode.SUCCESS;
    }

    static int updateAutoCloseTime(Context context, String referenceId, int autoCloseTime) {
        Codes codes = load(context);
        Issue issue = codes.getIssue(referenceId);
        // An unknown reference id returns ERROR_ISSUE and leaves storage and the key list
        // untouched.
        if (issue == null)
            return ResultCode.ERROR_ISSUE;

        issue.setAutoCloseTime(autoCloseTime);
        save(context, codes);
        updateMobileKeys(context);
        return ResultCode.SUCCESS;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static Codes load(Context context) {
        // With no stored string, fromJson returns null and an empty Codes is used instead.
        Codes codes = ApiClient.gson().fromJson(preferences(context).getString(KEY_CODES, null), Codes.class);
        return codes == null ? new Codes() : codes;
    }

    private static void save(Context context, Codes codes) {
        preferences(context).edit().putString(KEY_CODES, ApiClient.gson().toJson(codes)).apply();
    }

    /**
     * Rebuilds ServiceProperty's key list in place (the running ServiceManager holds the same
     * list): one MobileKey per issued code while started, none otherwise.
     */
    private static void updateMobileKeys(Context context) {
        ServiceProperty property = ServiceProperty.get();
        // Cleared first, so after a stop or a removal no earlier key remains; when not started the
        // list stays empty.
        property.clearMobileKey();

        Codes codes = load(context);
        if (!codes.isStart())
            return;

        SharedPreferences preferences = preferences(context);
        for (Issue issue : codes.getIssues()) {
            for (Code code : issue.getCodes()) {
                MobileKey.Builder builder = new MobileKey.Builder(code.getDoorLock())
                        .setCode(code.getCode())
                        .setCheckInOut(issue.getCheckIn(), issue.getCheckOut())
                        .setAutoLockTimeEx(code.getAutoCloseTime());

                // The threshold is applied only after saveRssi has stored one, and the same value
                // fills all three arguments, for example -70 gives setRssi(-70, -70, -70).
                if (preferences.contains(KEY_RSSI)) {
                    int rssi = preferences.getInt(KEY_RSSI, 0);
                    builder.setRssi(rssi, rssi, rssi);
                }

                property.addMobileKey(builder.build());
            }
        }
    }

    @Override
    public void onStart(Context context) {
        // Rebuilds the key list from storage whenever the service starts, for example in a new
        // process.
        updateMobileKeys(context);
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onState(Context context, int state) {
    }

    @Override
    public void onRealTimeStatus(Context context, ControlResult result) {
        // Status updates are only logged, not broadcast.
        recordLog(result);
    }

    /**
     * Status comes from the service's several threads; RealTimeLogManager's batch is not shared
     * safely, so logs are recorded one at a time.
     */
    private static synchronized void recordLog(ControlResult result) {
        RealTimeLogManager.recordLog(result, null);
    }

    @Override
    public boolean onResult(Context context, ControlResult result, BroadcastReceiver.PendingResult pendingResult) {
        L.d(L.V.S, "SdkServiceCallback.onResult : " + result);
        recordLog(result);

        // Carries the whole ControlResult under Extra_Result, with no mapping to reference ids.
        Intent intent = new Intent(DoorLockSdk.ACTION_RESULT);
        intent.putExtra("Extra_Result", result);
        relay(context, intent);
        return true;
    }

    @Override
    public void onAutoCloseResult(Context context, String id, int state) {
        Intent intent = new Intent(DoorLockSdk.ACTION_RESULT);
        intent.putExtra("Extra_Auto_Close", true);
        intent.putExtra("Extra_Data", state);
        // The lock's id is turned into the app's reference id through the stored codes.
        intent.putExtra("Extra_Id", getReferenceId(context, id));
        relay(context, intent);
    }

    /**
     * Broadcast to the app's ResultReceiver, and handed to its IntentService when one is set.
     */
    private static void relay(Context context, Intent intent) {
        // setPackage restricts the broadcast to receivers in this app.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);

        // A copy is used so the intent already broadcast is not changed, and setClass makes it
        // explicit for the service.
        if (sServiceClass != null)
            context.startService(new Intent(intent).setClass(context, sServiceClass));
    }

    @Override
    public void onBluetoothStateChanged(Context context, boolean enabled) {
    }

    @Override
    public Notification getNotification(Context context) {
        return sAppCallback == null ? null : sAppCallback.getNotification(context);
    }
}
