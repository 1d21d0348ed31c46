/*
 * Runs one process-wide controller that scans for door locks over BLE, picks a device that matches
 * a stored mobile key, connects, and drives the lock protocol in DoorLockApi through the bound
 * CookieService. BLE events from CookieService and protocol requests from DoorLockApi enter
 * through the overridden callbacks. Most of these only post a Message, so state changes such as
 * connecting, reading, writing, results and rescheduling run in order on one HandlerThread.
 * Results leave the class three ways: ControlResult codes go to the registered ServiceCallback,
 * intents go out through LocalBroadcastManager, and package-scoped ACTION_CONTROL broadcasts are
 * caught by ControlResultReceiver. The expected call order is setCallback, then start. Binding the
 * service triggers the first scan, and stop tears everything down.
 */
package kr.co.fenvalix.doorlock.service;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.SparseBooleanArray;

import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import kr.co.fenvalix.api.DoorLockApi;
import kr.co.fenvalix.api.DoorLockApiCallback;
import kr.co.fenvalix.api.KeyStoreHelper;
import kr.co.fenvalix.dfu.DfuApi;
import kr.co.fenvalix.dfu.DfuCallback;
import kr.co.fenvalix.dfu.DfuStatus;
import kr.co.fenvalix.dfu.DfuValidation;
import kr.co.fenvalix.doorlock.DoorLockAction;
import kr.co.fenvalix.doorlock.L;
import kr.co.fenvalix.doorlock.entity.ActionResult;
import kr.co.fenvalix.doorlock.entity.BleScanResult;
import kr.co.fenvalix.doorlock.entity.ControlResult;
import kr.co.fenvalix.doorlock.entity.ControlResultCode;
import kr.co.fenvalix.doorlock.entity.DisconnectCode;
import kr.co.fenvalix.doorlock.entity.DoorLockSetup;
import kr.co.fenvalix.doorlock.entity.MobileKey;

/**
 * The same instance is passed as the callback to DoorLockApi calls and to
 * CookieService.registerCallback, so its overridden methods are entered from both sides and may
 * run on threads other than mHandlerThread.
 */
public class ServiceManager implements DoorLockApiCallback, ServiceListener {
    // WHAT
    private static final int WHAT_FIND_BEACON = 1;
    /**
     * Message codes for ManagerHandler. Only their distinctness matters, and each one has a case
     * in handleMessage.
     */
    private static final int WHAT_RECEIVE_CONNECT = 0x1001;
    private static final int WHAT_RECEIVE_DISCONNECT = 0x1021;
    private static final int WHAT_RECEIVE_MESSAGE = 0x4001;
    private static final int WHAT_WRITE_MESSAGE = 0x4011;
    private static final int WHAT_RECEIVE_DOOR_STATUS = 0x4004;
    private static final int WHAT_WRITE_DOING = 0x4012;
    private static final int WHAT_PLAY_SOUND = 0x8004;
    private static final int WHAT_TIME_OUT = 0x4088;
    private static final int WHAT_RESULT = 17;
    private static final int WHAT_LOG_STATUS = 0x4081;
    // DELAY
    private static final int DELAY_WRITE_DOING = 1000;
    // ERROR
    private static final int TIMEOUT_RECEIVE_DOOR_STATUS = 2 * 1000;
    private static final int MAX_SCAN_TRY_COUNT = 10;
    // SCAN
    private static final long MINIMUM_SCAN_DELAY = 10000L;

    /**
     * Static so it can be set before start() and outlives restart(). Every reader checks it for
     * null and logs or skips rather than throwing.
     */
    private static ServiceCallback sServiceCallback;
    /**
     * Holds the only running instance: start() creates it only while this is null, and stop()
     * destroys it and sets it back to null.
     */
    private static ServiceManager sServiceManager;
    private Context mContext;
    /**
     * String.hashCode of the package name, so it is the same on every run. It serves as the
     * PendingIntent request code and as the Extra_Package tag that ControlResultReceiver compares
     * against.
     */
    private int mPackageHashCode;
    private PendingIntent mPendingIntent;
    private ManagerHandler mHandler;
    private HandlerThread mHandlerThread;
    private CookieService mCookieService;
    private PowerManager.WakeLock mWakeLock;
    /**
     * True from findBeacon until onStopScan. onScreen reads it so that it does not reschedule
     * while a scan is running.
     */
    private AtomicBoolean mScanning;
    /**
     * The device currently being targeted. It is set by onFind, by setMasterKey or by a fast
     * reconnect, and cleared at each scan start and on disconnect. Handler cases drop their
     * message when it is null.
     */
    private BleScanResult mBle;
    /**
     * Last accepted device. Unlike mBle it survives a disconnect, so the fast-reconnect path can
     * connect to it again without a new scan.
     */
    private BleScanResult mInterestBle;
    /**
     * In master mode with no keys, the first qualifying lock seen. It waits here until
     * setMasterKey supplies a key and promotes it to mBle.
     */
    private BleScanResult mMasterCandidateBle;
    /**
     * Latest result built in onResult. The disconnect case reads it to decide between reporting
     * and fast reconnect, then clears it.
     */
    private ActionResult mActionResult;
    /**
     * Copy of mBle taken in onResult, so result handling and getAddress still have an address
     * after a disconnect has cleared mBle.
     */
    private BleScanResult mResultBle;
    /**
     * Key matched to the current device by requestConnect, or null if no key in mMobileKeys
     * matched its short name.
     */
    private MobileKey mMobileKey;
    private MobileKey mMasterKey;
    /**
     * Set true only on the handler thread after WHAT_RECEIVE_CONNECT, and cleared on disconnect or
     * when a new device is chosen. Every lock-talking action* method and writeData do nothing
     * while it is false.
     */
    private AtomicBoolean mConnected;
    private ControlResultReceiver mControlResultReceiver;
    private Vibrator mVibrator;
    private SoundPool mSoundPool;
    private String mCardExtra;
    /**
     * Incremented by each findBeacon and never reset in this class. The value is copied into every
     * ControlResult and WHAT_RESULT message.
     */
    private int mScanCount;
    /**
     * Mirrors whether Bluetooth can be used. When false, findBeacon returns without scanning or
     * rescheduling until onBluetoothStateChanged(true) posts a new scan.
     */
    private AtomicBoolean mBluetoothStatus;
    private DfuApi mDfuApi;
    private DfuCallback mDfuCallback;
    /**
     * Start time of the latest scan. setNextSchedule uses it to keep scans at least
     * MINIMUM_SCAN_DELAY apart.
     */
    private long mLatestScan;
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Keys loaded from ServiceProperty. setMasterKey appends to it, and it is emptied by destroy
     * and by a master-mode disconnect.
     */
    private ArrayList<MobileKey> mMobileKeys;
    /**
     * Timestamps of disconnects that would lead to a fast reconnect, pruned to the last ten
     * minutes by shouldRestartService. Being a set, two entries in the same millisecond count
     * once.
     */
    private HashSet<Long> mErrorSet;

    /**
     * Delegates to the registered callback and returns null when none is set, so callers must
     * accept a null Notification.
     */
    static Notification getNotification(Context context) {
        if (sServiceCallback == null) {
            L.e(L.V.S, "ServiceManager.getNotification() : ServiceCallback not registered");
            return null;
        }

        return sServiceCallback.getNotification(context);
    }

    /**
     * Sets up DoorLockApi and KeyStoreHelper with the application context without starting
     * anything. start() repeats both, but only when it creates a new instance.
     */
    public static void initialize(Context context) {
        DoorLockApi.initialize();
        KeyStoreHelper.initialize(context.getApplicationContext());
    }

    public static void setCallback(ServiceCallback serviceCallback) {
        sServiceCallback = serviceCallback;
    }

    /**
     * Starts CookieService before creating the instance. If that start fails, it returns null and
     * leaves any existing instance in place. A second call while running logs an error and returns
     * the existing instance.
     */
    public static ServiceManager start(Context context) {
        context = context.getApplicationContext();
        L.d(L.V.S, "ServiceManager.start() : Context = " + context);

        // Starting a service can throw, for example when the platform refuses a start from the
        // background. Catching it here turns such a failure into a null return.
        try {
            Intent intent = new Intent(context, CookieService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
            L.e(L.V.S, "ServiceManager.start() : ", e);
            return null;
        }

        if (sServiceManager == null) {
            DoorLockApi.initialize();
            KeyStoreHelper.initialize(context);

            if (sServiceCallback == null) {
                L.e(L.V.S, "ServiceManager.start() : ServiceCallback not registered");
            } else {
                // Runs before the constructor, so getInstance() still returns null inside this
                // callback on a first start.
                sServiceCallback.onStart(context);
            }

            sServiceManager = new ServiceManager(context);
        } else {
            L.e(L.V.S, "ServiceManager.start() : " +
                    "Already Running");
        }

        return sServiceManager;
    }

    public static void stop() {
        stop(null);
    }

    /**
     * onStop is delivered even when nothing is running. With no instance, the service is stopped
     * directly only if a context was given. With an instance, destroy() handles the service
     * through its binding.
     */
    public static void stop(Context context) {
        if (sServiceCallback == null) {
            L.e(L.V.S, "ServiceManager.stop() : ServiceCallback not registered");
        } else {
            sServiceCallback.onStop();
        }

        if (sServiceManager == null) {
            if (context != null) {
                Intent intent = new Intent(context, CookieService.class);
                context.stopService(intent);
            }

            L.e(L.V.S, "ServiceManager.stop() Not Running");
            return;
        }

        L.d(L.V.S, "ServiceManager.stop()");
        sServiceManager.destroy();
        sServiceManager = null;
    }

    /**
     * Uses stop() without a context, so when nothing is running no service is stopped before
     * start() runs again.
     */
    public static void restart(Context context) {
        L.d(L.V.S, "restart()");
        stop();
        start(context);
    }

    public static ServiceManager getInstance() {
        return sServiceManager;
    }

    /**
     * The handler thread and handler are created first, and bindService comes last.
     * onServiceConnected reads mMobileKeys and posts to mHandler, and both must already be set.
     */
    private ServiceManager(Context context) {
        mContext = context;
        mPackageHashCode = mContext.getPackageName().hashCode();
        L.v(L.V.S, "ServiceManager() : " + mPackageHashCode + ", this = " + this);

        mErrorSet = new HashSet<>();
        mHandlerThread = new HandlerThread(ServiceManager.class.getSimpleName());
        mHandlerThread.start();

        mHandler = new ManagerHandler(mHandlerThread.getLooper());

        PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // Partial wake lock acquired in onStopScan just before connecting, and released after a
        // disconnect, a failed connect or in destroy. The isHeld checks keep acquire and release
        // paired.
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WakeupAlarm");

        Intent intent = new Intent(DoorLockAction.ACTION_SEARCH);
        intent.putExtra("Extra_Package", mPackageHashCode);

        // The package hash code is both the request code and the tag checked by
        // ControlResultReceiver. FLAG_CANCEL_CURRENT replaces any earlier intent with the same
        // code, which destroy() cancels through mPendingIntent. FLAG_IMMUTABLE, since Android 12
        // requires a mutability flag and the alarm fills in nothing.
        mPendingIntent = PendingIntent.getBroadcast(mContext, mPackageHashCode, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(mContext);

        mControlResultReceiver = new ControlResultReceiver();
        // Registered not exported, so only broadcasts sent inside the app reach it. sendResult and
        // the auto-close intents also set the package and the hash tag this receiver checks.
        mContext.registerReceiver(mControlResultReceiver,
                new IntentFilter(DoorLockAction.ACTION_CONTROL), Context.RECEIVER_NOT_EXPORTED);

        mScanning = new AtomicBoolean();
        mConnected = new AtomicBoolean();
        mBluetoothStatus = new AtomicBoolean();

        if (mSoundPool != null) {
            L.d(L.V.S, "SoundResource release");
            mSoundPool.release();
            mSoundPool = null;
        }

        if (ServiceProperty.getSoundResource() > 0) {
            L.d(L.V.S, "SoundResource load");
            // The handler later plays sample ID 1, which relies on this being the only sample
            // loaded into the pool.
            mSoundPool = new SoundPool(255, AudioManager.STREAM_MUSIC, 100);
            mSoundPool.load(mContext, ServiceProperty.getSoundResource(), 1);
        }

        if (mVibrator != null) {
            L.e(L.V.S, "Vibrator cancel");
            mVibrator.cancel();
        }

        if (ServiceProperty.isVibrate()) {
            L.e(L.V.S, "Vibrator initialize");

            String permission = Manifest.permission.VIBRATE;
            // Without the VIBRATE permission mVibrator stays null, and vibrate() then does
            // nothing.
            if (PermissionChecker.checkSelfPermission(mContext, permission) == PermissionChecker.PERMISSION_GRANTED) {
                mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
            } else {
                L.e(L.V.S, permission + " is not granted");
            }
        }

        createDfu(ServiceProperty.getDfuApi());

        mCardExtra = ServiceProperty.getCardExtra();
        mMobileKeys = ServiceProperty.getMobileKeys();

        intent = new Intent(mContext, CookieService.class);
        mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Teardown order: DFU is stopped, the receiver and the alarm are released, the link is
     * disconnected and scanning stopped before the callback is unregistered, the service is
     * unbound, and pending messages are removed before the thread quits. Status 101 is reported
     * last, still through the static callback.
     */
    void destroy() {
        L.v(L.V.S, "destroy() : this = " + this);

        destroyDfu();

        if (mControlResultReceiver != null) {
            mContext.unregisterReceiver(mControlResultReceiver);
            mControlResultReceiver = null;
        }

        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        if (mPendingIntent != null) {
            alarmManager.cancel(mPendingIntent);
            mPendingIntent = null;
        }

        if (mCookieService != null) {
            // Only a device still held in mBle is disconnected. After a disconnect has cleared it,
            // no call is made.
            if (mBle != null) {
                mCookieService.disconnect(mBle.getAddress());
            }
            mCookieService.stopScan();

            mCookieService.unregisterCallback(this);
            mCookieService.stopForeground(true);
            mCookieService.stopCommandThread();
            mCookieService = null;
        }

        mContext.unbindService(mServiceConnection);

        // Pending scans, timeouts and write chains are removed first, so quitSafely leaves nothing
        // queued to run against the cleared state.
        mHandler.removeCallbacksAndMessages(null);
        mHandlerThread.quitSafely();

        mMobileKey = null;
        mCardExtra = null;

        mMasterCandidateBle = null;
        mMasterKey = null;

        mMobileKeys.clear();
        releaseWakelock();

        onRealTimeStatus(new ControlResult(101));
    }

    /**
     * Runs once the bind completes. It collects the door lock names of the keys into a set, so
     * duplicates collapse, and reports them with status 100 after starting the first scan.
     */
    public ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            L.v(L.V.S, "onServiceConnected() : "
                    + "name = " + name + ", MobileKeys = " + mMobileKeys.size());
            HashSet<String> mobileKeys = new HashSet<>();
            for (MobileKey mobileKey : mMobileKeys) {
                L.d(L.V.S, mobileKey.toString());
                mobileKeys.add(mobileKey.getDoorLock());
            }
            mCookieService = ((CookieService.LocalBinder) service).cookieService;
            mCookieService.registerCallback(ServiceManager.this);

            // The result of initializeBluetooth decides whether findBeacon will scan at all until
            // Bluetooth state changes.
            mBluetoothStatus.set(mCookieService.initializeBluetooth());

            requestFindBeacon();

            onRealTimeStatus(new ControlResult(100, mobileKeys.toString()));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            L.v(L.V.S, "onServiceDisconnected() : name = " + name);
        }
    };

    /**
     * Called on service connection and when DFU reports MAIN. It stops any scan in progress and
     * replaces pending scan messages with one immediate scan.
     */
    void requestFindBeacon() {
        // In normal mode an empty key list ends the service: stop() destroys this instance, and no
        // scan is posted.
        if (!ServiceProperty.isMaster() && !ServiceProperty.isSetup()) {
            if (mMobileKeys.size() <= 0) {
                L.e(L.V.S, "requestFindBeacon() : It has not MobileKeys!");
                stop();
                return;
            }
        }

        L.v(L.V.S, "requestFindBeacon() : Bluetooth = " + mBluetoothStatus.get());

        mCookieService.stopScan();
        mHandler.removeMessages(WHAT_FIND_BEACON);
        mHandler.sendEmptyMessage(WHAT_FIND_BEACON);
    }

    private void addHeartBeatAlarm() {
        long nextTime = System.currentTimeMillis() + 60000L;

        L.d(L.V.S, "addHeartBeatAlarm() : alarm = " + new Date(nextTime));

        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(mPendingIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, nextTime, mPendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, nextTime, mPendingIntent);
        }
    }

    private void acquireWakelock() {
        if (!mWakeLock.isHeld()) {
            mWakeLock.acquire();
            L.v(L.V.S, "acquireWakelock");
        }
    }

    private void releaseWakelock() {
        if (mWakeLock.isHeld()) {
            L.v(L.V.S, "releaseWakelock");
            mWakeLock.release();
        }
    }

    /**
     * Non-forced calls pause in event-action mode, and in screen-on mode while the screen is off.
     * Forced calls skip that check. Expiry blocks both kinds.
     */
    private void setNextSchedule(boolean forcedScan) {
        if (ServiceProperty.isExpire()) {
            L.e(L.V.S, "Service is expire!!");
            return;
        }

        if (!forcedScan && (ServiceProperty.isScreenOnMode() || ServiceProperty.isEventActionMode())) {
            PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);

            boolean screen = powerManager.isScreenOn();

            if (!screen || ServiceProperty.isEventActionMode()) {
                L.e(L.V.S, "Scan Paused");
                return;
            }
        }

        // Example: if the last scan started 4000 ms ago, delay is 10000 - 4000 = 6000 plus the
        // period. If it started 12000 ms ago, or the gap is not positive because the clock moved
        // back, only the period is used.
        long delay = 0;
        long current = System.currentTimeMillis();
        long gap = current - mLatestScan;

        if (gap > 0) {
            if (gap <= MINIMUM_SCAN_DELAY) {
                delay = MINIMUM_SCAN_DELAY - gap;
            }
        }

        delay += ServiceProperty.getPeriod(true);
        L.v(L.V.S, "Next Scan Inverval = " + delay);

        // Replacing any pending scan message keeps at most one scheduled scan.
        mHandler.removeMessages(WHAT_FIND_BEACON);
        mHandler.sendEmptyMessageDelayed(WHAT_FIND_BEACON, delay);
    }

    /**
     * Runs on the handler thread. Clearing mBle lets onFind accept a new device for this scan.
     * With keys A and B, the status 10 text is "[A(X),B(X),Scan(O)]".
     */
    private void findBeacon() {
        if (mCookieService == null) {
            L.e(L.V.S, "findBeacon() - Service Error");
            // A lost service triggers a full restart. destroy() quits the thread this message runs
            // on once the message returns, and a new instance takes over.
            restart(mContext);
            return;
        }

        // Returns without rescheduling, so scanning resumes only through
        // onBluetoothStateChanged(true) or another requestFindBeacon.
        if (!mBluetoothStatus.get()) {
            return;
        }

        L.d(L.V.S, "findBeacon() - mMobileKey size = " + mMobileKeys.size());

        mScanCount++;
        mBle = null;

        mScanning.set(true);

        mLatestScan = System.currentTimeMillis();

        mCookieService.startScan(ServiceProperty.getDuration());

        StringBuilder mobileKeyNames = new StringBuilder();
        mobileKeyNames.append('[');
        for (MobileKey mobileKey : mMobileKeys) {
            String smartLockName = mobileKey.getDoorLock();
            mobileKeyNames.append(smartLockName);
            mobileKeyNames.append("(X),");
            L.v(L.V.B, "            [x] : " + smartLockName);
        }
        mobileKeyNames.append("Scan(O)]");
        onRealTimeStatus(new ControlResult(10, mobileKeyNames.toString()));
    }

    /**
     * DFU gets the first look at each result and can claim the device, which stops the scan.
     * Otherwise only the first device that isInterestBle accepts per scan is kept, because mBle is
     * then non-null.
     */
    @Override
    public void onFind(BleScanResult ble) {
        if (mDfuApi != null) {
            if (mDfuApi.find(ble.getName(), ble.getAddress())) {
                mCookieService.stopScan();
                return;
            }
        }
        if (mBle == null) {
            if (isInterestBle(ble)) {
                // Beacon interest
                mBle = ble;
                mInterestBle = ble;
                mConnected.set(false);
                // Stopping the scan leads to onStopScan, which connects when mBle is set.
                mCookieService.stopScan();

                onRealTimeStatus(new ControlResult(11, ble));
            }
        }
    }

    /**
     * With a device chosen, it holds the wake lock and connects. With none, it schedules the next
     * scan. While a DFU API exists, nothing is rescheduled, and DFU's MAIN status resumes
     * scanning.
     */
    @Override
    public void onStopScan() {
        mScanning.set(false);

        if (mBle != null) {
            acquireWakelock();
            requestConnect(mBle);
        } else if (mDfuApi == null && mBluetoothStatus.get()) {
            setNextSchedule(false);
        }
    }

    /**
     * Events for any address other than mBle's are ignored. Addresses are compared
     * case-insensitively. mConnected is set later, on the handler thread.
     */
    @Override
    public void onConnected(String address, String name) {
        L.v(L.V.S, "onConnected : name = " + name + ", address = " + address);

        if (mBle != null && mBle.getAddress().equalsIgnoreCase(address)) {
            mHandler.sendEmptyMessage(WHAT_RECEIVE_CONNECT);
            onRealTimeStatus(new ControlResult(21, address, name));
        }
    }

    /**
     * DoorLockApi.done and cancelling the WRITE_DOING chain happen at once on the caller's thread.
     * mBle is cleared before posting, so queued reads and writes for this device are dropped, and
     * the message carries the device for reporting.
     */
    @Override
    public void onDisconnected(String address, int error) {
        L.v(L.V.S, "onDisconnected : address = " + address + ", reason = " + error);

        if (mBle != null && mBle.getAddress().equalsIgnoreCase(address)) {
            DoorLockApi.done();
            mHandler.removeMessages(WHAT_WRITE_DOING);

            Message message = mHandler.obtainMessage();
            message.what = WHAT_RECEIVE_DISCONNECT;
            message.obj = mBle;
            message.arg1 = error;

            mBle = null;
            mHandler.sendMessage(message);
        }
    }

    @Override
    public void onWriteData(String address, byte[] data) {
        if (data == null) { // Wrong BLE
            onRealTimeStatus(new ControlResult(42, null, mBle));
        }
    }

    /**
     * Null data is not filtered here. The handler disconnects when it meets it.
     */
    @Override
    public void onReadData(String address, byte[] data) {
        Message message = mHandler.obtainMessage();
        message.what = WHAT_RECEIVE_MESSAGE;
        message.obj = data;

        mHandler.sendMessage(message);
    }

    /**
     * Turning Bluetooth on scans at once. Turning it off stops the scan and drops pending scans,
     * with nothing rescheduled until it is on again.
     */
    @Override
    public void onBluetoothStateChanged(boolean enabled) {
        mBluetoothStatus.set(enabled);

        if (enabled) {
            mHandler.removeMessages(WHAT_FIND_BEACON);
            mHandler.sendEmptyMessage(WHAT_FIND_BEACON);
        } else {
            mCookieService.stopScan();
            mHandler.removeMessages(WHAT_FIND_BEACON);
        }
    }

    /**
     * Screen on in screen-on or event mode forces a schedule unless a scan is running. The forced
     * delay still includes the minimum gap and the period. Screen off in foreground mode stops the
     * whole manager.
     */
    @Override
    public void onScreen(boolean isScreenOn) {
        if (isScreenOn) {
            boolean screen = ServiceProperty.isScreenOnMode();
            boolean eventAction = ServiceProperty.isEventActionMode();
            if (screen || eventAction) {
                if (mScanning.get()) {
                    L.d(L.V.S, "onScreen : mScanning = true ");
                } else {
                    L.d(L.V.S, "onScreen : mScanning = false");
                    setNextSchedule(true);
                }
            }
        } else {
            if (ServiceProperty.isForegroundMode()) {
                L.d(L.V.S, "onScreen : ForegroundMode and Stop!");
                stop();
            }
        }
    }

    @Override
    public void onRealTimeStatus(ControlResult result) {
        if (sServiceCallback != null) {
            sServiceCallback.onRealTimeStatus(mContext, result);
        }
    }

    /**
     * Posted so that SoundPool.play runs on the handler thread.
     */
    public void playSound() {
        mHandler.sendEmptyMessage(WHAT_PLAY_SOUND);
    }

    /**
     * Replaces the list reference, so keys appended by setMasterKey remain only if ServiceProperty
     * returns them too.
     */
    public void updateMobileKeys() {
        mMobileKeys = ServiceProperty.getMobileKeys();

        L.v(L.V.S, "updateMobileKeys() : " + mMobileKeys.size());
        for (MobileKey mobileKey : mMobileKeys) {
            L.d(L.V.S, mobileKey.toString());
        }
    }

    /**
     * Appends the key on every call. If a master candidate is waiting, it becomes the target and
     * the scan is stopped, so onStopScan connects to it.
     */
    public void setMasterKey(MobileKey mobileKey) {
        L.d(L.V.S, "setMasterKey() : mobileKey = " + mobileKey);
        mMasterKey = mobileKey;
        mMobileKeys.add(mobileKey);

        if (mMasterCandidateBle != null) {
            mBle = mMasterCandidateBle;
            mInterestBle = mMasterCandidateBle;
            mConnected.set(false);
            mCookieService.stopScan();
            mMasterCandidateBle = null;
        }
    }

    public ActionResult getActionResult() {
        return mActionResult;
    }

    /**
     * Returns null unless connected and a result has been received, since mResultBle is set only
     * by onResult.
     */
    public String getAddress() {
        if (mConnected.get()) {
            if (mResultBle != null) {
                return mResultBle.getAddress();
            }
        }

        return null;
    }

    public void actionUserInsert(String mobileKey) {
        actionUserInsert(mobileKey, null);
    }

    /**
     * Like every lock-talking action* method here, returns silently while disconnected. The
     * request is not queued for a later connection.
     */
    public void actionUserInsert(String mobileKey, String oneTimePassword) {
        if (mConnected.get()) {
            DoorLockApi.codebookinstall(this, mobileKey, oneTimePassword);
        }
    }

    public void actionUserDelete(String mobileKey) {
        if (mConnected.get()) {
            // The hex key text is converted to bytes before it is passed on.
            byte[] value = DoorLockApi.hexStringToByteArray(mobileKey);
            DoorLockApi.codebookdelete(this, value);
        }
    }

    public void actionCardUpdate() {
        if (mConnected.get()) {
            DoorLockApi.cardupdate(this);
        }
    }

    public void actionCardDelete() {
        if (mConnected.get()) {
            DoorLockApi.carddelete(this);
        }
    }

    public void actionCardRead() {
        if (mConnected.get()) {
            DoorLockApi.cardread(this);
        }
    }

    public void actionManage() {
        if (mConnected.get()) {
            DoorLockApi.codebooklist(this);
        }
    }

    public void actionLog() {
        actionLog(true);
    }

    public void actionLog(boolean start) {
        if (mConnected.get()) {
            DoorLockApi.loglist(this, start);
        }
    }

    public void actionSetupRead() {
        if (mConnected.get()) {
            DoorLockApi.setupread(this);
        }
    }

    public void actionSetupDoorLock(DoorLockSetup doorLockSetup) {
        if (mConnected.get()) {
            DoorLockApi.setupdoorlock(this, doorLockSetup.getAutoLockTime(), doorLockSetup.isAutoLock(),
                    doorLockSetup.isSound(), doorLockSetup.isProtect(), doorLockSetup.isUserCode());
        }
    }

    public void actionSetupDoorLockEx(DoorLockSetup doorLockSetup) {
        if (mConnected.get()) {
            DoorLockApi.setupdoorlockex(this, doorLockSetup.getAutoLockTime(), doorLockSetup.isAutoLock(),
                    doorLockSetup.isSound(), doorLockSetup.isProtect(), doorLockSetup.isUserCode(), doorLockSetup.getAutoLockTimeEx());
        }
    }

    public void actionUserCodeList() {
        if (mConnected.get()) {
            DoorLockApi.usercodelist(this);
        }
    }

    public void actionGuestKey(String mobileKey) {
        if (mConnected.get()) {
            DoorLockApi.guestkeydisable(this, mobileKey);
        }
    }

    public void actionCounter() {
        if (mConnected.get()) {
            DoorLockApi.counter(this);
        }
    }

    public void actionUserCode(boolean userCode, String label) {
        if (mConnected.get()) {
            DoorLockApi.usercode(this, userCode, label);
        }
    }

    public void actionProgramCode(String programCode) {
        if (mConnected.get()) {
            DoorLockApi.programcode(this, programCode);
        }
    }

    public void actionPeriodRead() {
        if (mConnected.get()) {
            DoorLockApi.periodread(this);
        }
    }

    public void actionPeriodWrite(int weekDays) {
        // The single-argument form passes a timestamp of 0.
        actionPeriodWrite(weekDays, 0);
    }

    public void actionPeriodWrite(int weekDays, long timestamp) {
        if (mConnected.get()) {
            DoorLockApi.periodwrite(this, weekDays, timestamp);
        }
    }

    public void actionSetupCardRead() {
        if (mConnected.get()) {
            DoorLockApi.setupcardread(this);
        }
    }

    public void actionSetupCardWrite(int size, SparseBooleanArray isUseCard) {
        if (mConnected.get()) {
            DoorLockApi.setupcardwrite(this, size, isUseCard);
        }
    }

    public void actionSetupTxRead() {
        if (mConnected.get()) {
            DoorLockApi.setuptxread(this);
        }
    }

    public void actionSetupTxWrite(int baseTime, int frequency) {
        if (mConnected.get()) {
            DoorLockApi.setuptxwrite(this, baseTime, frequency);
        }
    }

    /**
     * Builds a key string without touching the connection. startCalendar must be non-null, and a
     * null endCalendar becomes an end timestamp of 0.
     */
    public String actionPeriodKey(String doorLock, int weekDays, Calendar startCalendar, Calendar endCalendar) {
        long startTimestamp = startCalendar.getTimeInMillis();
        long endTimestamp = 0;

        if (endCalendar != null) {
            endTimestamp = endCalendar.getTimeInMillis();
        }

        return DoorLockApi.periodkey(doorLock, weekDays, startTimestamp, endTimestamp);
    }

    public String actionTempKey(String doorLock) {
        return DoorLockApi.tempkey(doorLock);
    }

    /**
     * Needs no connection, but both calendars must be non-null, unlike actionPeriodKey where the
     * end is optional.
     */
    public String actionGuestKey(String doorLock, String userId, byte days
            , Calendar startCalendar, Calendar endCalendar) {

        long startTimestamp = startCalendar.getTimeInMillis();
        long endTimestamp = endCalendar.getTimeInMillis();

        return DoorLockApi.guestkey(doorLock, userId, days, startTimestamp, endTimestamp);
    }

    public void actionDoorLockLog(boolean open) {
        if (mConnected.get()) {
            DoorLockApi.doorlocklog(this, open);
        }
    }

    public void actionMobileCard() {
        if (mConnected.get()) {
            DoorLockApi.mobilecard(this);
        }
    }

    public void setForegroundScanMode(boolean isScan) {

    }

    /**
     * Only in event-action mode. A forced schedule is the only way that mode scans, since
     * non-forced schedules pause there.
     */
    public void actionEvent() {
        if (ServiceProperty.isEventActionMode()) {
            L.d(L.V.S, "actionEvent");
            setNextSchedule(true);
        }
    }

    /**
     * Without a DFU API or a connection it returns INVALID_FILE. Otherwise it checks
     * DoorLockApi.device() with the DFU API and starts the transfer only on SUCCESS.
     */
    public DfuValidation actionDfu() {
        if (mDfuApi != null && mConnected.get()) {
            String parameter = DoorLockApi.device();
            DfuValidation validation = mDfuApi.isValid(parameter);

            if (validation == DfuValidation.SUCCESS) {
                DoorLockApi.dfu(this);
            }

            return validation;
        }

        return DfuValidation.INVALID_FILE;
    }

    /**
     * Ignores a null argument and never replaces an existing DFU API. MAIN status resumes scanning
     * without a broadcast. Every other status and every error is broadcast on ACTION_DFU.
     */
    private void createDfu(DfuApi dfuApi) {
        if (dfuApi == null) {
            return;
        }

        if (mDfuApi != null) {
            L.e(L.V.S, "createDfu - DfuApi is not null");
            return;
        }

        mDfuCallback = new DfuCallback() {
            @Override
            public final void onStatus(DfuStatus status, int progress) {
                if (status == DfuStatus.MAIN) {
                    requestFindBeacon();
                    return;
                }

                Intent intent = new Intent(DoorLockAction.ACTION_DFU);
                intent.putExtra("Extra_Dfu_Status", status);
                intent.putExtra("Extra_Dfu_Progress", progress);
                mLocalBroadcastManager.sendBroadcast(intent);

                // COMPLETED, ABORTED and any error drop the DFU API, after which onStopScan
                // schedules scans again.
                switch (status) {
                    case COMPLETED:
                    case ABORTED:
                        destroyDfu();
                        break;
                }
            }

            @Override
            public final void onError(DfuStatus status, int errorCode, int subErrorCode, String errorMessage) {
                Intent intent = new Intent(DoorLockAction.ACTION_DFU);
                intent.putExtra("Extra_Dfu_Status", status);
                intent.putExtra("Extra_Dfu_Message"
                        , String.format(Locale.getDefault(), "%s(%d, %d)", errorMessage, errorCode, subErrorCode));
                mLocalBroadcastManager.sendBroadcast(intent);

                destroyDfu();
            }
        };

        mDfuApi = dfuApi;
        mDfuApi.callback(mDfuCallback);
    }

    /**
     * Can be called repeatedly: stop runs only while an API is held.
     */
    private void destroyDfu() {
        L.d(L.V.S, "DestroyDfu - " + mDfuApi);

        if (mDfuApi != null) {
            mDfuApi.stop();
            mDfuApi = null;
        }

        mDfuCallback = null;
    }

    /**
     * Records this call, then prunes entries ten or more minutes old. Example: entries at 0, 4 and
     * 9 minutes and a call at 11 minutes give a cutoff of 1 minute, so 0 is removed and 4, 9, 11
     * remain, and a size of 3 returns true.
     */
    private boolean shouldRestartService() {
        long now = System.currentTimeMillis();

        mErrorSet.add(now);

        long time = now - 600000L; // 10 min before
        Iterator<Long> itr = mErrorSet.iterator();
        while (itr.hasNext()) {
            if (itr.next() <= time) {
                itr.remove();
            }
        }

        L.v(L.V.S, "sErrorSet size = " + mErrorSet.size());

        return (mErrorSet.size() > 2);
    }

    /**
     * Runs on mHandlerThread, so the cases below never run concurrently with each other.
     */
    final class ManagerHandler extends Handler {
        ManagerHandler(Looper looper) {
            super(looper);
        }


        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case WHAT_FIND_BEACON:
                    findBeacon();
                    break;
                case WHAT_RECEIVE_CONNECT:
                    // A disconnect that cleared mBle first makes this connect event stale, so it
                    // is ignored.
                    if (mBle == null) {
                        L.e(L.V.S, "WHAT_RECEIVE_CONNECT : mBle is null");
                        return;
                    }

                    mConnected.set(true);
                    status(DoorLockAction.STATUS_CONNECT, true);

                    break;
                // Builds the disconnect report and then chooses: a normal schedule, a fast
                // reconnect to mInterestBle, or a full restart.
                case WHAT_RECEIVE_DISCONNECT:
                    // The door-status timeout no longer applies once the link is gone.
                    mHandler.removeMessages(WHAT_RECEIVE_DOOR_STATUS);

                    BleScanResult ble = (BleScanResult) msg.obj;
                    int reason = msg.arg1;
                    boolean isFastConnectable = true;

                    if (mConnected.get()) {
                        L.d(L.V.S, "DISCONNECT : Connect, mActionResult = "
                                + (mActionResult == null ? null : mActionResult.getType()));

                        if (mActionResult == null) {
                            // Only disconnect
                            ControlResult result = new ControlResult(ServiceProperty.isSetup()
                                    , ControlResultCode.getCode(reason), ble.getShortName());
                            result.setScanCount(mScanCount);
                            result.setRssiAndDuration(ble);
                            sendResult(result);
                        } else {
                            if (mActionResult.isAuthorization()
                                    && !mActionResult.isOpened()) {
                                // Authorization is not completed, and disconnected.
                                ControlResult result = new ControlResult(ServiceProperty.isSetup(), mActionResult);
                                result.setScanCount(mScanCount);
                                result.setRssiAndDuration(ble);
                                sendResult(result);
                            }

                            // an action result was received, so no fast reconnect
                            mActionResult = null;
                            isFastConnectable = false;
                        }

                        // A session that reached the connected state resets the restart counter.
                        mErrorSet.clear();

                        mConnected.set(false);
                        status(DoorLockAction.STATUS_DISCONNECT, true);
                    } else {
                        ControlResult result = new ControlResult(ServiceProperty.isSetup()
                                , ControlResultCode.getCode(reason), ble.getShortName());
                        result.setScanCount(mScanCount);
                        result.setRssiAndDuration(ble);
                        sendResult(result);
                    }

                    // A timeout or a received action result leads to a normal schedule, and in
                    // master mode the master key and list are wiped first. Otherwise the device is
                    // reconnected at once, unless this is the third such disconnect within ten
                    // minutes, which restarts the manager.
                    if (!isFastConnectable || reason == DisconnectCode.TIMEOUT) {
                        if (ServiceProperty.isMaster()) {
                            mMasterKey = null;
                            mMobileKeys.clear();
                        }
                        setNextSchedule(false);
                    } else if (shouldRestartService()) {
                        L.e(L.V.S, "ServiceManager : Restart!!!");
                        ServiceManager.restart(mContext);
                    } else {
                        L.d(L.V.S, "Fast connect : address = " + mInterestBle.getAddress());
                        mBle = mInterestBle;
                        requestConnect(mBle);
                    }

                    // Released on every path, including fast reconnect, since requestConnect does
                    // not acquire it.
                    releaseWakelock();
                    break;
                case WHAT_RECEIVE_MESSAGE:
                    // Any reply cancels every WHAT_TIME_OUT armed by writeData, including several
                    // armed by consecutive writes.
                    mHandler.removeMessages(WHAT_TIME_OUT);

                    byte[] data = (byte[]) msg.obj;
                    if (mBle == null) {
                        L.e(L.V.S, "WHAT_RECEIVE_MESSAGE : mBle is null");
                        return;
                    }
                    // Null data ends the link. The normal disconnect flow then handles reporting
                    // and rescheduling.
                    if (data == null) {
                        L.e(L.V.S, "WHAT_RECEIVE_MESSAGE : data is null");
                        mCookieService.disconnect(mBle.getAddress());
                        return;
                    }

                    Intent readIntent = new Intent(DoorLockAction.ACTION_READ);
                    mLocalBroadcastManager.sendBroadcast(readIntent);

                    // Hands the raw bytes to DoorLockApi, which can call back into writeData,
                    // onResult or onLogStatus.
                    DoorLockApi.receive(ServiceManager.this, data);

                    onRealTimeStatus(new ControlResult(45
                            , DoorLockApi.byteToHexString(data), mBle));
                    break;
                case WHAT_WRITE_MESSAGE:
                    // A write queued before a disconnect cleared the device is dropped.
                    if (mBle == null) {
                        L.e(L.V.S, "WHAT_WRITE_MESSAGE : mBle is null");
                        return;
                    }

                    Intent writeIntent = new Intent(DoorLockAction.ACTION_WRITE);
                    mLocalBroadcastManager.sendBroadcast(writeIntent);

                    data = (byte[]) msg.obj;
                    // The bytes go to the current mBle's address, which may differ from the device
                    // that was current when writeData was called.
                    mCookieService.writeData(mBle.getAddress(), data);

                    onRealTimeStatus(new ControlResult(40
                            , DoorLockApi.byteToHexString(data), mBle));
                    break;
                // Calls DoorLockApi.doing and reposts itself every DELAY_WRITE_DOING ms until
                // onDisconnected or a new setup result removes it.
                case WHAT_WRITE_DOING:
                    DoorLockApi.doing(ServiceManager.this);
                    mHandler.sendEmptyMessageDelayed(WHAT_WRITE_DOING, DELAY_WRITE_DOING);
                    break;
                // Fires 2 s after an unopened authorization result unless an opened one removed it
                // first, and ends the link.
                case WHAT_RECEIVE_DOOR_STATUS:
                    if (mBle != null) {
                        L.e(L.V.S, "WHAT_RECEIVE_DOOR_STATUS : Timeout");
                        mCookieService.disconnect(mBle.getAddress());
                    }

                    break;
                // scanCount is the value captured when onResult posted this message.
                case WHAT_RESULT:
                    ActionResult actionResult = (ActionResult) msg.obj;
                    int scanCount = msg.arg1;

                    Intent resultIntent = new Intent(DoorLockAction.ACTION_RESULT);
                    mLocalBroadcastManager.sendBroadcast(resultIntent);

                    if (actionResult.isSetup()) {
                        // One chain per connection: a later setup result restarts it.
                        mHandler.removeMessages(WHAT_WRITE_DOING);
                        mHandler.sendEmptyMessageDelayed(WHAT_WRITE_DOING, DELAY_WRITE_DOING);
                        break;
                    }

                    // An opened result is reported, then either disconnects or, when the key needs
                    // auto-lock-time-ex, reads the setup, which continues in the branch below. An
                    // unopened result arms the 2 s door-status timeout.
                    if (actionResult.isAuthorization()) {
                        if (actionResult.isOpened()) {
                            if (mCookieService == null) {
                                L.e(L.V.S, "mCookieService is null");
                            } else {
                                ControlResult result = new ControlResult(ServiceProperty.isSetup(), actionResult);
                                result.setScanCount(scanCount);
                                result.setRssiAndDuration(mResultBle);
                                sendResult(result);

                                if (mConnected.get()) {
                                    if (mMobileKey == null || !mMobileKey.needSetAutoLockTimeEx()) {
                                        mCookieService.disconnect(mResultBle.getAddress());
                                    } else {
                                        actionSetupRead();
                                    }
                                }
                            }

                            mHandler.removeMessages(WHAT_RECEIVE_DOOR_STATUS);
                        } else {
                            mHandler.sendEmptyMessageDelayed(WHAT_RECEIVE_DOOR_STATUS
                                    , TIMEOUT_RECEIVE_DOOR_STATUS);
                        }
                        break;
                    }

                    // Two steps on one connection: a SETUP_READ result writes the setup back with
                    // the key's extended auto-lock time, and the SETUP_WRITE result reports the
                    // outcome and disconnects.
                    if (mMobileKey != null && mMobileKey.needSetAutoLockTimeEx()
                            && mConnected.get()) {
                        Intent controlIntent;
                        if (actionResult.getType() == ActionResult.SETUP_READ) {
                            DoorLockSetup doorLockSetup = actionResult.getDoorLockSetup();
                            if (doorLockSetup != null) {
                                // set autoLockTimeEx
                                doorLockSetup.setAutoLockTimeEx(mMobileKey.getAutoLockTimeEx());
                                actionSetupDoorLockEx(doorLockSetup);
                            } else {
                                // Error
                                controlIntent = new Intent(DoorLockAction.ACTION_CONTROL);
                                // Carries no Extra_Result, so ControlResultReceiver takes its
                                // auto-close branch and passes the id and data to
                                // onAutoCloseResult.
                                controlIntent.setPackage(mContext.getPackageName());
                                controlIntent.putExtra("Extra_Package", mPackageHashCode);
                                controlIntent.putExtra("Extra_Id", mMobileKey.getDoorLock());
                                controlIntent.putExtra("Extra_Auto_Close", true);
                                controlIntent.putExtra("Extra_Data", -1); // ERROR

                                mContext.sendBroadcast(controlIntent);
                            }
                        } else if (actionResult.getType() == ActionResult.SETUP_WRITE) {
                            // auto lock time ex result
                            controlIntent = new Intent(DoorLockAction.ACTION_CONTROL);
                            controlIntent.setPackage(mContext.getPackageName());
                            controlIntent.putExtra("Extra_Package", mPackageHashCode);
                            controlIntent.putExtra("Extra_Id", mMobileKey.getDoorLock());

                            if (actionResult.isError()) {
                                controlIntent.putExtra("Extra_Auto_Close", true);
                                controlIntent.putExtra("Extra_Data", -1);
                            } else {
                                controlIntent.putExtra("Extra_Auto_Close", true);
                                controlIntent.putExtra("Extra_Data"
                                        , mMobileKey.getAutoLockTimeEx());

                                // Cleared only on success, so after an error the next connection
                                // with this key tries the extended write again.
                                mMobileKey.clearAutoLockTimeEx();
                            }

                            mContext.sendBroadcast(controlIntent);
                            mCookieService.disconnect(mResultBle.getAddress());
                        }
                    }

                    break;
                case WHAT_PLAY_SOUND:
                    if (mSoundPool != null) {
                        // Plays sample ID 1 once at full volume on both channels and normal rate,
                        // with no loop.
                        mSoundPool.play(1, 1f, 1f, 1, 0, 1f);
                    }

                    break;
                case WHAT_TIME_OUT:
                    // Reached only if no message arrived within the timeout given to writeData.
                    DoorLockApi.timeout(ServiceManager.this);
                    break;
                case WHAT_LOG_STATUS:
                    byte[] logData = (byte[]) msg.obj;
                    // Reads two unsigned little-endian 16-bit values, so logData needs at least
                    // four bytes or wrap throws. Example: bytes 05 00 2C 01 give status 5 and
                    // total 300.
                    int status = ByteBuffer.wrap(logData, 0, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;
                    int total = ByteBuffer.wrap(logData, 2, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;

                    Intent logIntent = new Intent(DoorLockAction.ACTION_LOG);
                    logIntent.putExtra("Extra_Status", status);
                    logIntent.putExtra("Extra_Data", total);
                    mLocalBroadcastManager.sendBroadcast(logIntent);
                    break;
            }
        }
    }

    /**
     * Setting the package and the hash tag limits delivery to this app's ControlResultReceiver.
     * Because Extra_Result is present, the receiver takes its result branch.
     */
    private void sendResult(ControlResult result) {
        Intent resultIntent = new Intent(DoorLockAction.ACTION_CONTROL);
        resultIntent.setPackage(mContext.getPackageName());
        resultIntent.putExtra("Extra_Package", mPackageHashCode);
        resultIntent.putExtra("Extra_Result", result);

        mContext.sendBroadcast(resultIntent);
    }

    /**
     * Matches the first key whose door lock fits the device's short name. It prepares DoorLockApi
     * with the guest call, the 0xa1 role call, or the 0xa2 role call with nullable code, sequence
     * 0 and card extra, before the connect call.
     */
    private void requestConnect(BleScanResult ble) {
        vibrate();

        String name = ble == null ? "" : ble.getName();
        L.d(L.V.S, "name = " + name);
        mMobileKey = null;

        for (MobileKey mobileKey : mMobileKeys) {
            if (mobileKey.isMatchDoorLock(ble.getShortName())) {
                mMobileKey = mobileKey;
                break;
            }
        }

        // The 0xa2 branch covers setup mode and also any case where no key matched.
        if (!ServiceProperty.isSetup() && mMobileKey != null) {
            if (mMobileKey.isGuestKey()) {
                L.d(L.V.S, "guest : mobileKey = " + mMobileKey);
                DoorLockApi.useguest(this, ble.getShortName(), mMobileKey.getCode());
            } else {
                int bRole = 0xa1;
                L.d(L.V.S, "family : 0xa1, mobileKey = " + mMobileKey);

                DoorLockApi.use(this, bRole, ble.getShortName(), mMobileKey.getCode()
                        , mMobileKey.getSequence(), null);
            }
        } else {
            int bRole = 0xa2;
            L.d(L.V.S, "setup : 0xa2, mobileKey = " + mMobileKey);

            DoorLockApi.use(this, bRole, ble.getShortName()
                    , mMobileKey == null ? null : mMobileKey.getCode()
                    , mMobileKey == null ? 0 : mMobileKey.getSequence(), mCardExtra);
        }

        // No disconnect follows a connect failure, so the wake lock is released and the next scan
        // scheduled here, as the disconnect handling would.
        try {
            mCookieService.connect(ble.getAddress());
            onRealTimeStatus(new ControlResult(20, ble.getAddress()));
        } catch (Exception e) {
            L.e(L.V.U, "requestConnect ", e);
            releaseWakelock();
            setNextSchedule(false);
        }
    }

    /**
     * Each key matching the name is checked in order for special model (17), expiry (14), weekday
     * and hours (18), RSSI (13) and door type (16). A failure reports its code and tries the next
     * key. The first key that passes everything accepts the device.
     */
    private boolean isInterestBle(BleScanResult ble) {
        if (mMobileKeys.size() > 0) {
            for (MobileKey mobileKey : mMobileKeys) {
                if (mobileKey.isMatchDoorLock(ble.getShortName())) {
                    if (ble.isSpecialModel()) {
                        onRealTimeStatus(new ControlResult(17, ble));
                        continue;
                    }

                    if (mobileKey.isExpired()) {
                        onRealTimeStatus(new ControlResult(14, ble));
                        continue;
                    }

                    if (!mobileKey.isValidWeekDaysHours()) {
                        onRealTimeStatus(new ControlResult(18, ble));
                        continue;
                    }

                    if (ble.isRssiBelow(mobileKey.getRssiMin())) {
                        onRealTimeStatus(new ControlResult(13, ble));
                        continue;
                    }

                    if (!ble.checkDoorType(ServiceProperty.isSetup())) {
                        onRealTimeStatus(new ControlResult(16, ble));
                        continue;
                    }

                    return true;
                }
            }

            // With keys present but none passing, it returns false without status 12.
            return false;
        }

        // With no keys in master mode, a device matching the master key is accepted only while no
        // candidate waits. Otherwise the first device above the RSSI floor becomes the candidate
        // and is announced on ACTION_MASTER, but it is still rejected below.
        if (ServiceProperty.isMaster()) {
            if (ble.checkDoorType(false)) {
                if (mMasterKey != null && mMasterKey.isMatchDoorLock(ble.getShortName())) {
                    return mMasterCandidateBle == null;
                } else {
                    if (mMasterCandidateBle == null) {
                        if (ble.isRssiBelow(ServiceProperty.getRssi())) {
                            onRealTimeStatus(new ControlResult(13, ble));
                            return false;
                        }

                        mMasterCandidateBle = ble;

                        Intent intent = new Intent(DoorLockAction.ACTION_MASTER);
                        intent.putExtra("Extra_Data", ble.getShortName());

                        mLocalBroadcastManager.sendBroadcast(intent);
                    } else {
                        L.d(L.V.S, "isInterestBle() : request Key");
                    }
                }
            }
        } else if (ServiceProperty.isSetup()) {
            // Setup mode accepts any device that passes the door type and RSSI checks, with no key
            // needed.
            if (ble.checkDoorType(true)) {
                if (ble.isRssiBelow(ServiceProperty.getRssi())) {
                    onRealTimeStatus(new ControlResult(13, ble));
                    return false;
                }

                return true;
            }
        }

        // Reached by every path that did not return above, including the one that just stored a
        // master candidate.
        onRealTimeStatus(new ControlResult(12, ble));
        return false;
    }

    private void vibrate() {
        if (mVibrator == null) {
            return;
        }

        // Vibrates for 500 ms. mVibrator is null when vibration is off or the permission is
        // missing.
        mVibrator.vibrate(500);
    }

    /**
     * Drops the data unless connected and bound. A positive timeout arms WHAT_TIME_OUT, and zero
     * or less arms none.
     */
    @Override
    public void writeData(byte[] data, long timeout) {
        if (!mConnected.get()) {
            return;
        }

        if (mCookieService == null) {
            return;
        }

        Message message = mHandler.obtainMessage();
        message.what = WHAT_WRITE_MESSAGE;
        message.obj = data;

        mHandler.sendMessage(message);

        if (timeout > 0) {
            mHandler.sendEmptyMessageDelayed(WHAT_TIME_OUT, timeout);
        }
    }

    /**
     * mResultBle and mActionResult are set on the calling thread before posting. The disconnect
     * case reads mActionResult directly rather than through this message.
     */
    @Override
    public void onResult(byte[] data, byte[] doorData) {
        L.v(L.V.S, "OnResult = data " + DoorLockApi.byteToHexString(data));
        L.v(L.V.S, "OnResult = extra = " + DoorLockApi.byteToHexString(doorData));

        mResultBle = mBle;
        mActionResult = new ActionResult(data, doorData);

        Message message = mHandler.obtainMessage();
        message.what = WHAT_RESULT;
        message.obj = mActionResult;
        message.arg1 = mScanCount;

        mHandler.sendMessage(message);
    }

    @Override
    public void onLogStatus(byte[] data) {
        Message message = mHandler.obtainMessage();
        message.what = WHAT_LOG_STATUS;
        message.obj = data;

        mHandler.sendMessage(message);
    }

    /**
     * Broadcast straight from the caller's thread, without going through the handler.
     */
    @Override
    public void onProgress(int id, int length, int progress) {
        Intent intent = new Intent(DoorLockAction.ACTION_PROGRESS);
        intent.putExtra("Extra_Id", id);
        intent.putExtra("Extra_Total", length);
        intent.putExtra("Extra_Progress", progress);

        mLocalBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Both calls in this class pass true for connected, so the status code alone tells connect
     * from disconnect.
     */
    private void status(int status, boolean connected) {
        Intent intent = new Intent(DoorLockAction.ACTION_STATUS);
        intent.putExtra("Extra_Status", status);
        intent.putExtra("Extra_Result", connected);

        mLocalBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles the app's own ACTION_CONTROL broadcasts on the main thread. A result goes through
     * goAsync: when onResult returns true it is finished here, otherwise the callback keeps the
     * PendingResult and must finish it itself.
     */
    final class ControlResultReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction() == null) {
                L.e(L.V.S, "ControlResultReceiver - action is null");
                return;
            }
            if (sServiceCallback == null) {
                L.e(L.V.S, "ControlResultReceiver - sServiceCallback is null");
                return;
            }

            // A missing extra reads as 0, so untagged intents are dropped unless the package hash
            // is itself 0.
            int packageCode = intent.getIntExtra("Extra_Package", 0);
            if (mPackageHashCode != packageCode) {
                return;
            }

            ControlResult result = intent.getParcelableExtra("Extra_Result");
            boolean autoClose = intent.getBooleanExtra("Extra_Auto_Close", false);

            if (result != null) {
                L.d(L.V.S, "ControlResultReceiver - result = " + result.toString());

                final PendingResult pendingResult = goAsync();

                if (sServiceCallback.onResult(context, result, pendingResult)) {
                    pendingResult.finish();
                }
            } else if (autoClose) {
                String id = intent.getStringExtra("Extra_Id");
                // The -1 default matches the value the auto-close error path sends.
                int data = intent.getIntExtra("Extra_Data", -1);

                sServiceCallback.onAutoCloseResult(context, id, data);
            } else {
                L.d(L.V.S, "ControlResultReceiver : Error!!");
            }
        }
    }
}
