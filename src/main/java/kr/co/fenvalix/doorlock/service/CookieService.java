/*
 * Runs Bluetooth LE scanning, connecting, notification setup and writes for door-lock devices as
 * an Android service, and passes every result on to the registered ServiceListener objects. The
 * public request methods only enqueue a ServiceCommand. A single command thread, started by
 * initializeBluetooth, takes commands one at a time; when an executor reports an operation in
 * flight, the thread blocks until a GATT callback, a stop request or a failure path completes it
 * through cancelCommand. A HandlerThread turns a finished service discovery into a notification
 * request at the head of the queue, and mPendingStatus, mBExecCommand and the address-keyed link
 * map are shared by GATT callbacks, the command thread and the event thread. initializeBluetooth
 * must run before any command is processed, and stopCommandThread undoes it.
 */
package kr.co.fenvalix.doorlock.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;

import androidx.core.app.NotificationCompat;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kr.co.fenvalix.api.DoorLockApi;
import kr.co.fenvalix.doorlock.L;
import kr.co.fenvalix.doorlock.entity.BleScanResult;
import kr.co.fenvalix.doorlock.entity.ControlResult;
import kr.co.fenvalix.doorlock.entity.DisconnectCode;

/**
 * 블루투스 처리를 하는 클래스
 */
public class CookieService extends Service implements ServiceListener {

    /**
     * Set just before the rediscovery that writeExecutor starts after a refused write;
     * onServicesDiscovered clears it and returns early, so that rediscovery neither reports a new
     * connection nor queues another notification request.
     */
    private volatile boolean mBRetryWrite = false; // 이전 쓰기 명령 실패시 true
    /**
     * Only connectExecutor checks it: a connect while it is false does nothing and returns false,
     * so the command thread moves on without waiting. Every disconnect path and onDisconnected set
     * it back to true, while a successful connection leaves it false.
     */
    private volatile boolean mBExecCommand = true; // GATT 명령이 수행 가능한지 여부(GATT 명령을 수행 하면 false가 되고 Gatt callback이 오면 true가 된다. 한번에 한개의 명령만 Gatt로 낼려고 한다.)

    private final IBinder mBinder = new LocalBinder();

    /**
     * Listeners receive each event in no defined order, since the set is hash-based; registering
     * the same listener twice still gives one delivery per event.
     */
    private Set<ServiceListener> mCallbacks; // callback
    /**
     * Registered once by initializeBluetooth and dropped by unregisterScreenReceiver; null
     * whenever no receiver is registered.
     */
    private ScreenReceiver mScreenReceiver;

    /* notification 설정 요청을 처리하기 위한 핸들러 */
    private Handler.Callback mHandlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // 4000 is the only message handled. The notification request goes first into the
                // command queue, so no write runs beside it, and only then is the connect command,
                // which the command thread has been waiting on since connectExecutor returned
                // true, released.
                case 4000:
                    L.v(L.V.B, "Handler WHAT_SET_NOTIFICATION");
                    // The bundle comes from onServicesDiscovered and names the ca01 service, the
                    // ca02 characteristic and Extra_KeyPress true. offerFirst never blocks: with
                    // ten commands already waiting it returns false and the request is not queued,
                    // though cancelCommand below still releases the connect.
                    mCommandQueue.offerFirst(new ServiceCommand(ServiceCommand.Action.WRITE_DATA, notificationExecutor, (Bundle)msg.obj));
                    cancelCommand();
                    break;
                default:
                    break;
            }
            // Returning false lets the Handler's own handleMessage run as well; the Handler built
            // in onCreate is a plain Handler, whose default does nothing.
            return false;
        }
    };

    private BluetoothManager mBluetoothManager; // ble manager
    private BluetoothAdapter mBluetoothAdapter; // ble adapter
    private BaseScanner mScanner; // lollipop 이상/이하를 위해

    /**
     * Keyed by the address string the device reports. connectExecutor adds an entry before the
     * connection completes, and each disconnect path removes the entry before closing the link, so
     * a missing entry tells onConnectionStateChange that the loss was already reported.
     */
    private Map<String, BluetoothGatt> mBluetoothGatts; // ble gatt list

    private BluetoothDevice mDeviceToConnect; // 접속할 기기
    /**
     * Status handed to listeners when the link drops, unless it is 0, in which case DISCONNECTED
     * is used. In a session, connect sets 0, successful discovery sets NOTIFICATION_ERROR, an
     * accepted notification request sets RECEIVE_ERROR, and the first ca02 read or notification
     * sets 0 again. A link lost right after discovery therefore reports NOTIFICATION_ERROR, and
     * one lost after data has arrived reports DISCONNECTED.
     */
    private volatile int mPendingStatus; // 접속 종료시 전달할 상태 값

    /* 명령 처리 스레드 관련 */
    private Thread mCommandThread;
    /**
     * The command thread sets it true once it runs, and stopCommandThread clears it;
     * initializeBluetooth starts no second thread while it is true.
     */
    AtomicBoolean mCommandRunning;
    /**
     * Bounded to ten entries: putLast in the public request methods blocks while the queue is
     * full, and stopCommandThread discards whatever is still waiting.
     */
    LinkedBlockingDeque<ServiceCommand> mCommandQueue;
    /**
     * The command the thread is running or waiting on, or null while the thread waits for the next
     * one; stopScan and cancelCommand read it from other threads.
     */
    ServiceCommand mCommand;
    /**
     * Counted down once when the command thread leaves its loop, so stopCommandThread can wait for
     * the thread to end.
     */
    CountDownLatch mThreadRunningExitLatch;

    /* EVENT 처리를 위한 스레드 */
    private HandlerThread mEventThread;
    /**
     * Runs mHandlerCallback on mEventThread, so message 4000 is handled away from the GATT
     * callback that posted it.
     */
    private Handler mEventHandler;

    /**
     * Bound to the looper of the thread that constructs the service, which for a service is the
     * main thread.
     */
    private Handler mMainHandler = new Handler();

    /**
     * Gatt 연결 콜백 클래스
     */
    final class GattCallback extends BluetoothGattCallback {

        /**
         * On connect it only starts service discovery; listeners are told of the connection later,
         * in onServicesDiscovered. On disconnect it closes the link and reports the loss once: the
         * map lookup drops callbacks for links a disconnect path already removed, and
         * mPendingStatus chooses the code.
         */
        @Override /* Called when a remote device has been connected or disconnected. */
        public final void onConnectionStateChange(BluetoothGatt gatt, int state, int newState) {
            //LOG
            L.d(L.V.B, "onConnectionsStateChange() : state = " + state + ", newState = " + newState);
            String address;
            String bluetoothName;

            if (gatt == null) {
                //LOG
                L.e(L.V.B, "onConnectionsStateChange() : gatt is null");
                return ;
            }

            address = gatt.getDevice().getAddress();
            bluetoothName = gatt.getDevice().getName();

            if (newState == BluetoothProfile.STATE_CONNECTED) { // 접속 성공

                gatt.discoverServices();
                // onServicesDiscovered 로 연결된다.
                // realtime status 정보
                onRealTimeStatus(new ControlResult(29, address));
                return ;
            }

            if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                // state is the status argument; for 133, listeners also get code 91 carrying the
                // text "133", ahead of the normal disconnect handling.
                if (state == 133) {
                    onRealTimeStatus(new ControlResult(91, "133", bluetoothName));
                }

                mBExecCommand = true;
                // A missing entry means disconnectExecutor, a discovery failure or
                // connectExecutor's stale-link branch already removed, closed and reported this
                // link, so a second report is skipped.
                if (mBluetoothGatts.get(address) == null) {
                    L.e(L.V.B, "mBluetoothGattClients.remove() : Aready Notified, address : " + address);
                    return ;
                }

                L.v(L.V.B, "mBluetoothGattClients.remove() : address : " + address);
                mBluetoothGatts.remove(address);
                mBExecCommand = true;
                L.d(L.V.B, "gattDisconnect: " + gatt.toString());
                // disconnect and close free this link's client resources; the BluetoothGatt object
                // is not used again afterwards.
                gatt.disconnect();
                gatt.close();

                // Both branches drop a notification request still waiting on the event thread, so
                // none is queued for a closed link. cancelCommand then frees the command thread if
                // it is waiting on this link's connect, write or notification.
                if (mPendingStatus == 0) {
                    mPendingStatus = 0;
                    mEventHandler.removeMessages(4000);
                    onDisconnected(address, DisconnectCode.DISCONNECTED);
                    cancelCommand();
                    return ;
                }

                // Copied, then reset, so the next session starts from 0; a pending RECEIVE_ERROR,
                // for instance, is reported once and not again for a later link.
                int status = mPendingStatus;
                mPendingStatus = 0;
                mEventHandler.removeMessages(4000);
                onDisconnected(address, status);
                cancelCommand();
                return ;
            }
        }

        /**
         * Gatt service discover
         */
        @Override // New services discovered
        public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
            //LOG
            L.d(L.V.B, "onServicesDiscovered() : status : " + status);

            // 이전 write 실패 시 처리
            if (mBRetryWrite) {
                //LOG
                L.d(L.V.B, "onServicesDiscovered() : mBRetryWrite == true");
                // The rediscovery started by writeExecutor after a refused write ends here. The
                // flag is cleared and listeners get 33, with no connect report and no notification
                // request. The check comes before the null and status checks, so it applies
                // whatever the discovery outcome.
                mBRetryWrite = false;

                // realtime status 정보
                onRealTimeStatus(new ControlResult(33));
                return ;
            }

            if (gatt == null) {
                //LOG
                L.e(L.V.B, "onServicesDiscovered() : gatt is null");

                // realtime status 정보
                onRealTimeStatus(new ControlResult(32));
                return ;
            }

            String bluetoothName;
            String address;

            bluetoothName = gatt.getDevice().getName();
            address = gatt.getDevice().getAddress();

            // Success with at least one service reports the connection and hands notification
            // setup to the event thread. Success with no services, or a failure status, closes the
            // link and reports SERVICES_IS_NULL or DISCOVER_ERROR.
            if (status == BluetoothGatt.GATT_SUCCESS) { // 성공
                List<BluetoothGattService> list = gatt.getServices();
                if (list == null || list.size() <= 0) {
                    // realtime status 정보
                    onRealTimeStatus(new ControlResult(34, address, bluetoothName));
                    L.e(L.V.B, "SERVICE DISCOVER ERROR service is null : address : " + address);
                    // Removing the entry first makes any later STATE_DISCONNECTED callback for
                    // this address skip its own report.
                    mBluetoothGatts.remove(address);
                    gatt.disconnect();
                    gatt.close();

                    mPendingStatus = 0;
                    mEventHandler.removeMessages(4000);
                    onDisconnected(address, DisconnectCode.SERVICES_IS_NULL);
                    cancelCommand();
                    return;
                }

                // realtime status 정보
                onRealTimeStatus(new ControlResult(30, address, bluetoothName));
                L.d(L.V.B, "responseConnect : address = " + address);

                // Set before onConnected, so a drop from here until the notification request is
                // accepted is reported as NOTIFICATION_ERROR.
                mPendingStatus = DisconnectCode.NOTIFICATION_ERROR;

                onConnected(address, bluetoothName);

                // 이제 callback에서 onCharacteristic changed가 발생하도록 처리한다...
                Bundle data = new Bundle();
                // These are the keys notificationExecutor reads: the address and name for its
                // reports, the ca01 service and ca02 characteristic, and Extra_KeyPress as the
                // enable flag passed to setCharacteristicNotification.
                data.putString("Extra_Address", address);
                data.putString("Extra_Name", bluetoothName);
                data.putString("Extra_GroupUuid", "6e40ca01-b5a3-f393-e0a9-e50e24dcca9e");
                data.putString("Extra_ChildUuid", "6e40ca02-b5a3-f393-e0a9-e50e24dcca9e");
                data.putBoolean("Extra_KeyPress", true);

                // Removing an earlier 4000 first keeps at most one notification request pending on
                // the event thread.
                mEventHandler.removeMessages(4000);
                Message msg = mEventHandler.obtainMessage();
                msg.what = 4000;
                msg.obj = data;
                // The connect command still holds the command thread at this point; handling this
                // message queues the notification request and then releases the thread.
                mEventHandler.sendMessage(msg);

            }

            else {
                // realtime status 정보
                onRealTimeStatus(new ControlResult(31, Integer.toString(status), bluetoothName));
                L.e(L.V.B, "SERVICE DISCOVER ERROR : address : " + address);
                mBluetoothGatts.remove(address);
                mBExecCommand = true;
                L.d(L.V.B, "gattDisconnect: " + gatt.toString());
                gatt.disconnect();
                gatt.close();

                mPendingStatus = 0;
                mEventHandler.removeMessages(4000);
                onDisconnected(address, DisconnectCode.DISCOVER_ERROR);
                cancelCommand();
            }
        }

        /**
         * Releases the notification request, which the command thread waits on like a write.
         */
        @Override
        public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The status is not checked: a failed descriptor write also releases the thread, and
            // mPendingStatus keeps whatever notificationExecutor set.
            cancelCommand();
        }

        /**
         * 읽은 데이터를 callback
         */
        @Override // Characteristic read result
        public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // UUID.toString gives lowercase hex, so the case-sensitive equals against the
            // lowercase constant matches.
            String uuid = characteristic.getUuid().toString();
            String address = gatt.getDevice().getAddress();

            if (status == BluetoothGatt.GATT_SUCCESS) {
                byte[] value = characteristic.getValue();
                L.d(L.V.B, "onCharacteristicRead() : value = " + DoorLockApi.byteToHexString(value));

                // Only ca02 results reach listeners, and any ca02 result, even a failed one,
                // clears mPendingStatus, so a later drop reports DISCONNECTED. On failure,
                // listeners get null in place of data.
                if ("6e40ca02-b5a3-f393-e0a9-e50e24dcca9e".equals(uuid)) {
                    mPendingStatus = 0;
                    onReadData(address, value);
                }
            } else {
                L.d(L.V.B,
                    "onCharacteristicRead() : address = " + address + ", status = " + status + ", uuid = " + uuid);

                if ("6e40ca02-b5a3-f393-e0a9-e50e24dcca9e".equals(uuid)) {
                    mPendingStatus = 0;
                    onReadData(address, null);
                }
            }
        }

        /**
         * Gatt write 결과 callback
         */
        @Override
        public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            String uuid = characteristic.getUuid().toString();
            String address = gatt.getDevice().getAddress();

            // ca03 results reach listeners as the written bytes, or as null on failure.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                byte[] value = characteristic.getValue();
                L.d(L.V.B, "onCharacteristicWrite() : value = " + DoorLockApi.byteToHexString(value));

                if ("6e40ca03-b5a3-f393-e0a9-e50e24dcca9e".equalsIgnoreCase(uuid)) {
                    onWriteData(address, value);
                }
            } else {
                L.e(L.V.B,
                        "onCharacteristicWrite() : address = " + address + ", status = " + status + ", uuid = " + uuid);

                if ("6e40ca03-b5a3-f393-e0a9-e50e24dcca9e".equalsIgnoreCase(uuid)) {
                    onWriteData(address, null);
                }
            }

            // Runs for every status and every characteristic, ending the wait that started when
            // writeExecutor returned true.
            cancelCommand();
        }

        /**
         * Notification을 통해 callback 될때
         */
        @Override // Characteristic notification
        public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            String address = gatt.getDevice().getAddress();
            String uuid = characteristic.getUuid().toString();

            // Data pushed from the ca02 characteristic, whose notifications notificationExecutor
            // enables, goes to listeners as read data and clears mPendingStatus; other
            // characteristics are ignored.
            if ("6e40ca02-b5a3-f393-e0a9-e50e24dcca9e".equals(uuid)) {
                byte[] data = characteristic.getValue();
                L.d(L.V.B, "onCharacteristicChanged() : value = " + DoorLockApi.byteToHexString(data));

                mPendingStatus = 0;
                onReadData(address, data);
            }
        }

        /**
         * Only logged; nothing in this class requests an RSSI read.
         */
        @Override // Read remote rssi
        public final void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            //LOG
            L.v(L.V.B, "onReadRemoteRssi() : rssi = " + rssi + ", status = " + status);
        }
    }

    /* constructor */
    public CookieService() {
    }

    /**
     * Builds the shared threads, queue and collections that every later call needs; Bluetooth
     * itself is not touched until initializeBluetooth.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        //LOG
        L.v(L.V.B, "onCreate : this = " + this);

        // The one-argument form changes the calling thread, which for onCreate is the main thread;
        // the event thread below runs at background priority.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);
        mEventThread = new HandlerThread("EventHandlerThread", Process.THREAD_PRIORITY_BACKGROUND);
        mEventThread.start();
        mEventHandler = new Handler(mEventThread.getLooper(), mHandlerCallback);
        mCallbacks = Collections.synchronizedSet(new HashSet<ServiceListener>());

        mCommandRunning = new AtomicBoolean();

        mCommandQueue = new LinkedBlockingDeque<ServiceCommand>(10);
        // GATT callbacks, the command thread and the event thread all reach the map.
        mBluetoothGatts = Collections.synchronizedMap(new HashMap<String, BluetoothGatt>());
    }

    @Override
    public IBinder onBind(Intent intent) {
        //LOG
        L.v(L.V.B, "onBind() : this = " + this);
        // Every bind returns the same LocalBinder, and clients reach the service through its
        // cookieService field.
        return mBinder;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        //LOG
        L.v(L.V.B, "onLowMemory() : this = " + this);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        //LOG
        L.v(L.V.B, "onTrimMemory() : level = " + level + ", this = " + this);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        //LOG
        L.v(L.V.B, "onTaskRemoved() : this = " + this + ", rootIntent = " + rootIntent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterScreenReceiver();
        // quitSafely still delivers messages that are already due, then stops the looper; the
        // command thread and any open links are left to stopCommandThread.
        mEventThread.quitSafely();
        //LOG
        L.v(L.V.B, "onDestroy : this = " + this);
    }

    /**
     * Reads the field once and nulls it after unregistering, so a second call, such as onDestroy
     * after stopCommandThread, does nothing.
     */
    private void unregisterScreenReceiver() {
        ScreenReceiver receiver = mScreenReceiver;
        if (receiver != null) {
            unregisterReceiver(receiver);
            mScreenReceiver = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //LOG
        L.v(L.V.B, "onStartCommand : this = " + this + ", intent = " + intent + ", flags = " + flags
            + ", startId = " + startId);

        // On Android O and later the service is moved to the foreground. When ServiceManager
        // supplies no notification, a low-importance channel named "Service" with no badge,
        // vibration or lights is created, and a bare notification is built on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = ServiceManager.getNotification(this);

            if (notification == null) {
                NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel channel = new NotificationChannel("Service", "Service", NotificationManager.IMPORTANCE_LOW);
                channel.setShowBadge(false);
                channel.enableVibration(false);
                channel.enableLights(false);
                notificationManager.createNotificationChannel(channel);

                notification = new NotificationCompat.Builder(this, "Service").setDefaults(0).build();
            }

            // The id is the hash of the package name, so every start reuses one id and replaces
            // the same notification rather than adding another.
            startForeground(this.getApplicationContext().getPackageName().hashCode(), notification);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Callback 등록
     * @param cb ServiceListener 인터페이스를 구현하는 클래스 instance
     * @return ture 성공, false 실패
     */
    public final boolean registerCallback(ServiceListener cb) {
        // Set semantics: adding a listener that is already present returns false.
        boolean result = mCallbacks.add(cb);

        //LOG
        L.v(L.V.B, "registerCallback : result = " + result + ", callback = " + cb + ", mCallbacks size = " + mCallbacks.size());
        return result;
    }

    /**
     * Callback 해제
     * @param cb ServiceListener 인터페이스를 구현하는 클래스 instance
     * @return ture 성공, false 실패
     */
    public final boolean unregisterCallback(ServiceListener cb) {
        // Returns false when the listener was not registered.
        boolean result = mCallbacks.remove(cb);

        //LOG
        L.v(L.V.B, "unregisterCallback : result = " + result + ", callback = " + cb + ", mCallbacks size = " + mCallbacks.size());
        return result;
    }

    /* 서비스에서 사용할 명령어들을 실행하는 객체 */
    private TimedCommand scanExecutor;
    /**
     * The executors are created in the instance initializer at the end of the class, before
     * onCreate, and each one is shared by every queued command of its kind.
     */
    private TimedCommand connectExecutor;
    private TimedCommand disconnectExecutor;
    private TimedCommand writeExecutor;
    private TimedCommand notificationExecutor;

    /**
     * 스캔 시작 시간 지정
     * timeout 발생시 onStopScan() 이 불려진다.
     *
     * @param timeout 스캔 시간
     * @return 실패 이유<br>
     * 성공( true )<br>
     * 명령 큐 추가 실패( false )
     */
    public final boolean startScan(long timeout) {
        // LOG
        L.d(L.V.B, "startScan() : timeOut = " + timeout);

        try {
            Bundle data = new Bundle();
            scanExecutor.setTimeout(timeout);
            // Only the request is queued; the scan starts when the command thread reaches it.
            // false comes back only if the wait for queue space is interrupted.
            mCommandQueue.putLast(new ServiceCommand(ServiceCommand.Action.SCAN_START, scanExecutor, data));

            return true;
        } catch (InterruptedException iex) {
            L.e(L.V.B, "startScan() : ", iex);
            return false;
        }
    }

    /**
     * 스캔 멈추기 명령어
     *
     * @return 실패 이유<br>
     * 성공( true )<br>
     * 스캔이 수행중이 아닌경우( false )
     */
    public final boolean stopScan() {
        // LOG
        L.d(L.V.B, "stopScan()");

        // Only a scan the command thread is running counts. A scan still waiting in the queue, or
        // any other current action, makes this return false and changes nothing.
        ServiceCommand command = this.mCommand;
        if (command == null || command.getAction() != ServiceCommand.Action.SCAN_START) {
            return false;
        }

        // Completing the scan command wakes the command thread; the scanner itself is stopped only
        // in scanExecutor.isPending.
        this.cancelCommand();
        return true;
    }

    /**
     * 접속 하기위한 명령어
     *
     * @param address 접속하기위해 찾은 주소
     * @return true : 성공 / false : 실패
     */
    public final boolean connect(String address) {
        // LOG
        L.d(L.V.B, "connect() : address = " + address);

        try {
            Bundle data = new Bundle();
            data.putString("Extra_Address", address);
            // Blocks while the queue holds ten commands; the connection starts only when the
            // command thread reaches this entry and connectExecutor accepts it.
            mCommandQueue.putLast(new ServiceCommand(ServiceCommand.Action.CONNECT, connectExecutor, data));
            return true;
        } catch (InterruptedException iex) {
            L.e(L.V.B, "connect() : ", iex);
            return false;
        }
    }

    /**
     * 접속 해제를 위한 명령어
     *
     * @param address 접속 해제할 주소
     * @return true : 성공 / false : 실패
     */
    public final boolean disconnect(String address) {
        // LOG
        L.d(L.V.B, "disconnect() : address = " + address);

        try {
            Bundle data = new Bundle();
            data.putString("Extra_Address", address);
            // The disconnect waits behind earlier commands, including a scan or write still in
            // progress, before the link is closed.
            mCommandQueue.putLast(new ServiceCommand(ServiceCommand.Action.DISCONNECT, disconnectExecutor, data));
            return true;
        } catch (InterruptedException iex) {
            L.e(L.V.B, "disconnect() : ", iex);
            return false;
        }
    }

    /**
     * 쓰기를 위한 명령어
     * @param address 접속하기 위한 주소
     * @param command value 값
     * @return ture : 성공 / false : 실패
     */
    public final boolean writeData(String address, byte[] command) {
        // LOG
        L.d(L.V.B, "writeData() : address = " + address);

        try {
            Bundle data = new Bundle();
            data.putString("Extra_Address", address);
            data.putString("Extra_GroupUuid", "6e40ca01-b5a3-f393-e0a9-e50e24dcca9e");
            data.putString("Extra_ChildUuid", "6e40ca03-b5a3-f393-e0a9-e50e24dcca9e");
            // Writes go to the ca03 characteristic of the ca01 service without response.
            // Extra_Value_Type true tells writeExecutor to send the byte array rather than a
            // single byte.
            data.putInt("Extra_Write_Type", BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            data.putBoolean("Extra_Value_Type", true);
            // The bytes are copied into a fresh buffer, so later changes the caller makes to its
            // array do not reach the write; a null command throws NullPointerException to the
            // caller.
            data.putByteArray("Extra_AlertLevel", ByteBuffer.allocate(command.length).put(command).array());

            mCommandQueue.putLast(new ServiceCommand(ServiceCommand.Action.WRITE_DATA, writeExecutor, data));
            return true;
        } catch (InterruptedException iex) {
            L.e(L.V.B, "writeData() : ", iex);
            return false;
        }
    }

    /* CALLBACK */

    /**
     * {@inheritDoc}
     */
    @Override
    public void onFind(BleScanResult result) {
        // Each callback below forwards the event to every registered listener on whatever thread
        // raised it, such as a GATT callback, the command thread or the screen receiver.
        for (ServiceListener callback : this.mCallbacks) {
            callback.onFind(result);
        }
    }

    @Override
    public void onStopScan() {
        //LOG
        L.v(L.V.B, "onStopScan()");

        for (ServiceListener callback : this.mCallbacks) {
            callback.onStopScan();
        }
    }

    /**
     * 접속한 bluetooth 정보
     * @param address
     * @param bluetoothName
     */
    @Override
    public void onConnected(String address, String bluetoothName) {
        for (ServiceListener callback : this.mCallbacks) {
            callback.onConnected(address, bluetoothName);
        }
    }

    /**
     * 접속 종료시 처리
     */
    @Override
    public void onDisconnected(String address, int status) {
        // Resetting mBExecCommand here means any disconnect report, whatever path it comes from,
        // lets the next connect proceed.
        this.mBExecCommand = true;
        for (ServiceListener callback : this.mCallbacks) {
            callback.onDisconnected(address, status);
        }
    }

    /**
     * write 결과를 callback 한다
     */
    @Override
    public void onWriteData(String address, byte[] value) {
        // value is null when the write failed or could not be issued.
        for (ServiceListener callback : this.mCallbacks) {
            callback.onWriteData(address, value);
        }
    }

    /**
     * read 결과를 callback
     */
    @Override
    public void onReadData(String address, byte[] value) {
        // value is null when a ca02 read failed.
        for (ServiceListener callback : this.mCallbacks) {
            callback.onReadData(address, value);
        }
    }

    @Override
    public void onBluetoothStateChanged(boolean isOn) {
        for (ServiceListener callback : this.mCallbacks) {
            callback.onBluetoothStateChanged(isOn);
        }
    }

    @Override
    public void onScreen(boolean on) {
        for (ServiceListener callback : this.mCallbacks) {
            callback.onScreen(on);
        }
    }

    @Override
    public void onRealTimeStatus(ControlResult status) {
        for (ServiceListener callback : this.mCallbacks) {
            callback.onRealTimeStatus(status);
        }
    }

    /**
     * BluetoothAdapter를 가져오고 명령 처리 스레드와 receiver를 시작한다. GATT 통신을 위한 기본 준비 작업이다.
     * @return bluetooth가 켜져 있으면 true
     */

    public final boolean initializeBluetooth() {
        // LOG
        L.d(L.V.B, "initializeBluetooth");

        // Repeated calls reuse the manager, fetch the adapter again, build a new scanner and empty
        // the link map, but start no second command thread and register no second receiver.
        if (this.mBluetoothManager == null) {
            this.mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

            if (this.mBluetoothManager == null) {
                //LOG
                L.e(L.V.B, "initializeBluetooth() : Unable to initialize BluetoothManager.");
            }
        }

        this.mBluetoothAdapter = this.mBluetoothManager.getAdapter();

        if (this.mBluetoothAdapter == null) {
            //LOG
            L.e(L.V.B, "initializeBluetooth() : Unable to obtain a BluetoothAdapter.");
        } else {
            // Lollipop and later get LollipopScanner, older releases get LeScanner; with no
            // adapter, mScanner stays as it was, which is null on a first call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mScanner = new LollipopScanner(this, this.mBluetoothAdapter);
            } else {
                mScanner = new LeScanner(this, this.mBluetoothAdapter);
            }
        }

        this.mBluetoothGatts.clear();

        // 호출이 중복됨을 방지한다.
        if (this.mCommandRunning.get()) {
            //LOG
            L.e(L.V.B, "startCommandThread() : Thread is running!!");
        } else {
            // 스래드 실행
            mThreadRunningExitLatch = new CountDownLatch(1);
            mCommandThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Set from inside the thread; once stopCommandThread clears it, the loop
                        // ends after the current command.
                        mCommandRunning.set(true);

                        while (mCommandRunning.get()) {
                            // Blocks until a command arrives; an interrupt here, from
                            // stopCommandThread, ends the thread through the outer catch.
                            mCommand = mCommandQueue.takeFirst();
                            // true means an operation is in flight whose completion comes from a
                            // callback or cancelCommand; false means it finished or failed at
                            // once, and the thread moves on.
                            if (mCommand.run()) // 실행 결과가 있다면...
                            {
                                try {
                                    mCommand.await();
                                } catch (Exception ex) { // await() rethrows InterruptedException unchecked
                                    L.e(L.V.B, "CommandThread : setWait ", ex);
                                }
                            }
                            // mCommand is cleared after every command, so stopScan and
                            // cancelCommand see no current command while the thread sits idle in
                            // takeFirst.
                            mCommand.refresh();
                            mCommand = null;
                        }
                    } catch (InterruptedException ex2) {
                        L.e(L.V.B, "CommandThread interrupted");
                    }
                    // Reached both on a normal loop exit and after an interrupt, so
                    // stopCommandThread's wait ends either way.
                    mThreadRunningExitLatch.countDown();
                }
            });
            mCommandThread.start();
        }

        // 화면on/off와 bluetooth on/off에 대한 receiver를 설정한다.
        if (mScreenReceiver == null) {
            // One receiver covers screen on/off and adapter state changes, reported through
            // onScreen, onBluetoothStateChanged and onRealTimeStatus.
            IntentFilter localIntentFilter = new IntentFilter();
            localIntentFilter.addAction("android.intent.action.SCREEN_ON");
            localIntentFilter.addAction("android.intent.action.SCREEN_OFF");
            localIntentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
            mScreenReceiver = new ScreenReceiver();
            registerReceiver(mScreenReceiver, localIntentFilter);
        }

        // true only when an adapter was found and Bluetooth is on; the thread and receiver are set
        // up even when this returns false.
        return this.mBluetoothAdapter != null && this.mBluetoothAdapter.isEnabled();
    }

    /**
     * Registered without a handler, so broadcasts are delivered on the main thread, and from there
     * to listeners.
     */
    final class ScreenReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            //LOG
            L.v(L.V.B, "onReceive() action = " + action);

            if (action.equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
                // A missing extra reads as Integer.MIN_VALUE, which matches no case, so that
                // broadcast is ignored. Only OFF and ON call onBluetoothStateChanged, while all
                // four states send a status code.
                switch (intent.getIntExtra("android.bluetooth.adapter.extra.STATE", Integer.MIN_VALUE)) {
                    case BluetoothAdapter.STATE_OFF:
                        //LOG
                        L.v(L.V.B, "      STATE_OFF");
                        onBluetoothStateChanged(false);
                        onRealTimeStatus(new ControlResult(110));
                        break;
                    case BluetoothAdapter.STATE_ON:
                        //LOG
                        L.v(L.V.B, "      STATE_ON");
                        onBluetoothStateChanged(true);
                        onRealTimeStatus(new ControlResult(120));
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        //LOG
                        L.v(L.V.B, "      STATE_TURNING_OFF");
                        onRealTimeStatus(new ControlResult(111));
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        //LOG
                        L.v(L.V.B, "      STATE_TURNING_ON");
                        onRealTimeStatus(new ControlResult(121));
                        break;
                    }
            } else if (action.equals("android.intent.action.SCREEN_ON")) {
                onScreen(true);
                onRealTimeStatus(new ControlResult(140));
            } else if (action.equals("android.intent.action.SCREEN_OFF")) {
                onScreen(false);
                onRealTimeStatus(new ControlResult(130));
            }
        }
    }

    /**
     * Requires an earlier initializeBluetooth, since it uses the thread and the latch that call
     * creates.
     */
    public final void stopCommandThread() {
        L.d(L.V.B, "stopCommandThread : size = " + this.mCommandQueue.size());

        // If a command is in flight, completing it wakes the thread without an interrupt. Only an
        // idle thread, blocked in takeFirst, is interrupted. The running flag is cleared first, so
        // a woken thread leaves its loop instead of blocking in takeFirst again.
        this.mCommandRunning.set(false);
        if (!this.cancelCommand())
        {
            this.mCommandThread.interrupt();
        }
        // Commands still queued are discarded without any report to listeners.
        this.mCommandQueue.clear();
        try {
            // Waits at most 5000 ms for the thread to leave; teardown continues whether or not it
            // did.
            this.mThreadRunningExitLatch.await(5000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            // If this caller is interrupted while waiting, the command thread is interrupted as
            // well, and teardown goes on.
            this.mCommandThread.interrupt();
            L.e(L.V.B, "stopCommandThread : ", ex);
        }
        this.mCommandThread = null;
        this.mScanner = null;
        this.mBluetoothAdapter = null;
        this.mBluetoothManager = null;
        // Open links are closed, not only forgotten, so their client slots are freed.
        synchronized (this.mBluetoothGatts) {
            // Iterating a synchronized map's values requires holding its lock, which also keeps
            // other threads from changing the map during the loop.
            for (BluetoothGatt gatt : this.mBluetoothGatts.values()) {
                gatt.disconnect();
                gatt.close();
            }
        }
        this.mBluetoothGatts.clear();
        this.mCommandRunning.set(false);
        this.unregisterScreenReceiver();

        L.d(L.V.B, "stopCommandThread : end");
    }

    /**
     * Completes the command the thread is running or waiting on and returns true, or returns false
     * when there is none. GATT callbacks and failure paths use it to end the wait begun when an
     * executor returned true; with the thread idle it does nothing.
     */
    private boolean cancelCommand()
    {
        ServiceCommand command = this.mCommand;
        if (command != null)
        {
            command.complete();
            return true;
        }
        return false;
    }

    {
        // These anonymous executors reach service state through CookieService.this and are shared
        // by all queued commands of their kind.
        this.scanExecutor = new TimedCommand() {
            @Override
            public final boolean execute(Bundle data) {
                // Returning true keeps the command thread waiting until stopScan completes the
                // command or TimedCommand ends it.
                CookieService.this.mScanner.startScan();
                return true;
            }

            @Override
            public final boolean isPending(Bundle data) {
                // Whatever super.isPending reports, the scanner is stopped here and listeners get
                // onStopScan and code 19; the super result only decides the return value.
                boolean isTimeout = super.isPending(data);

                CookieService.this.mScanner.stopScan();
                CookieService.this.onStopScan();
                CookieService.this.onRealTimeStatus(new ControlResult(19));

                return isTimeout;
            }
        };
        // Unlike the other executors, it passes 2000L to TimedCommand and overrides isPending to
        // tear the link down when super reports a time-out.
        this.connectExecutor = new TimedCommand(2000L) {
            @Override
            public final boolean execute(Bundle data) {
                // The flag is cleared before any check, and every failure branch below ends in
                // onDisconnected, which sets it back to true.
                if (CookieService.this.mBExecCommand) {
                    //LOG
                    L.d(L.V.B, "mExecutorConnect : mCurrentExecState = true");
                    CookieService.this.mBExecCommand = false;

                    String address = data.getString("Extra_Address");
                    CookieService.this.mPendingStatus = 0;

                    // Each failure branch reports its own code, clears any queued notification
                    // message and returns false, so the thread does not wait; cancelCommand there
                    // completes this same connect command.
                    if (CookieService.this.mBluetoothAdapter == null || address == null) {
                        //LOG
                        L.e(L.V.B, "mExecutorConnect : bluetooth or address error");
                        CookieService.this.mPendingStatus = 0;
                        CookieService.this.mEventHandler.removeMessages(4000);
                        CookieService.this.onDisconnected(address, DisconnectCode.BLUETOOTH_ERROR);
                        CookieService.this.cancelCommand();
                        return false;
                    }

                    // bluetooth가 꺼져 있으면 취소한다.
                    if (!CookieService.this.mBluetoothAdapter.isEnabled()) {
                        //LOG
                        L.e(L.V.B, "mExecutorConnect : bluetooth disabled, address : " + address);
                        CookieService.this.mPendingStatus = 0;
                        CookieService.this.mEventHandler.removeMessages(4000);
                        CookieService.this.onDisconnected(address, DisconnectCode.BLUETOOTH_DISABLED);
                        CookieService.this.cancelCommand();

                        return false;
                    }

                    // 이미 gatt에 등록되어 있으면 끊어주고 취소한다.
                    BluetoothGatt gatt = CookieService.this.mBluetoothGatts.get(address);
                    // A link already registered for this address is closed and reported as
                    // GATT_ERROR instead of connecting, so another connect call is needed.
                    if (gatt != null && address.equalsIgnoreCase(gatt.getDevice().getAddress())) {
                        //LOG
                        L.e(L.V.B, "mExecutorConnect : mBluetoothGattClients.remove() : address : " + address);

                        CookieService.this.mBluetoothGatts.remove(address);
                        CookieService.this.mBExecCommand = true;
                        L.d(L.V.B, "gattDisconnect: " + gatt.toString());
                        gatt.disconnect();
                        gatt.close();

                        CookieService.this.mPendingStatus = 0;
                        CookieService.this.mEventHandler.removeMessages(4000);
                        CookieService.this.onDisconnected(address, DisconnectCode.GATT_ERROR);
                        CookieService.this.cancelCommand();

                        return false;
                    }

                    BluetoothDevice device;

                    // 기기를 가져오지 못하면 취소한다.
                    device = CookieService.this.mBluetoothAdapter.getRemoteDevice(address);
                    if (device == null) {
                        //LOG
                        L.e(L.V.B, "mExecutorConnect : mBluetoothAdapter.getRemoteDevice error : " + address);

                        CookieService.this.mPendingStatus = 0;
                        CookieService.this.mEventHandler.removeMessages(4000);
                        CookieService.this.onDisconnected(address, DisconnectCode.REMOTE_DEVICE);
                        CookieService.this.cancelCommand();

                        return false;
                    }

                    CookieService.this.mDeviceToConnect = device;

                    if (CookieService.this.mDeviceToConnect == null) {
                        //LOG
                        L.e(L.V.B, "processConnect() : DeviceToConnect is null");
                    } else {
                        // autoConnect false asks for a direct connection, and a new GattCallback
                        // per link routes that link's events back into the service.
                        BluetoothGatt bluetoothGatt = CookieService.this.mDeviceToConnect.connectGatt(CookieService.this, false, CookieService.this.new GattCallback());
                        //LOG
                        L.d(L.V.B, "processConnect() : connectGatt : "
                            + CookieService.this.mDeviceToConnect.getAddress());

                        if (bluetoothGatt == null) {
                            //LOG
                            L.e(L.V.B, "processConnect() : connectGatt fail. : "
                                + CookieService.this.mDeviceToConnect.getAddress());
                        } else {
                            // gatt 리스트에 등록한다.
                            CookieService.this.mBluetoothGatts.put(CookieService.this.mDeviceToConnect.getAddress(), bluetoothGatt);
                        }
                    }
                    // true leaves the thread waiting until a disconnect, the discovery result that
                    // queues the notification request, or the time-out path completes the command.
                    return true;
                }
                //LOG
                L.d(L.V.B, "mExecutorConnect : mCurrentExecState = false");
                // With the flag false, nothing is started and the request is dropped without a
                // report.
                return false;
            }

            @Override
            public boolean isPending(Bundle data) {
                // On time-out the link is first closed through disconnectExecutor, which reports
                // ERROR if a link was registered; TIMEOUT is reported after it. With no registered
                // link, only TIMEOUT is reported.
                boolean isTimeout = super.isPending(data);

                if (isTimeout) {
                    CookieService.this.disconnectExecutor.execute(data);

                    String address = data.getString("Extra_Address");

                    CookieService.this.mPendingStatus = 0;
                    CookieService.this.mEventHandler.removeMessages(4000);
                    CookieService.this.onDisconnected(address, DisconnectCode.TIMEOUT);
                    CookieService.this.cancelCommand();
                }
                return isTimeout;
            }
        };
        this.disconnectExecutor = new TimedCommand() {
            // Always returns false, so the command thread never waits on a disconnect. It reports
            // ERROR itself, and the later GATT disconnect callback finds no map entry and stays
            // silent. With no registered link, nothing is reported.
            public final boolean execute(Bundle data) {
                String address = data.getString("Extra_Address");
                BluetoothGatt gatt = CookieService.this.mBluetoothGatts.get(address);

                if (gatt == null) {
                    //LOG
                    L.e(L.V.B, "mExecutorDisconnect() : mBluetoothGatts startScan fail : " + address);
                    return false;
                }

                //LOG
                L.e(L.V.B, "mExecutorDisconnect() : address = " + address);

                CookieService.this.mBluetoothGatts.remove(address);
                CookieService.this.mBExecCommand = true;
                L.d(L.V.B, "gattDisconnect: " + gatt.toString());
                gatt.disconnect();
                gatt.close();

                CookieService.this.mPendingStatus = 0;
                CookieService.this.mEventHandler.removeMessages(4000);
                CookieService.this.onDisconnected(address, DisconnectCode.ERROR);
                CookieService.this.cancelCommand();

                return false;
            }
        };
        this.writeExecutor = new TimedCommand() {
            // Resolves link, service and characteristic from the bundle. A failed lookup returns
            // false, so no wait starts, and reports null to onWriteData when the target is ca03.
            public final boolean execute(Bundle data) {
                String address = data.getString("Extra_Address");
                String groupUuid = data.getString("Extra_GroupUuid");
                String childUuid = data.getString("Extra_ChildUuid");
                int writeType = data.getInt("Extra_Write_Type", BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                // When false, Extra_AlertLevel is read as an int and written as one unsigned byte
                // at offset 0; for example, 5 becomes the single byte 0x05. When true, the byte
                // array is sent as is.
                boolean valueType = data.getBoolean("Extra_Value_Type", false);

                int value = 0;
                byte[] values = null;

                if (valueType) {
                    values = data.getByteArray("Extra_AlertLevel");
                } else {
                    value = data.getInt("Extra_AlertLevel");
                }

                BluetoothGatt gatt = CookieService.this.mBluetoothGatts.get(address);
                if (gatt == null) {
                    //LOG
                    L.e(L.V.B, "WriteCharacteristic() : mBluetoothGatt startScan fail, address = " + address);

                    if ("6e40ca03-b5a3-f393-e0a9-e50e24dcca9e".equalsIgnoreCase(childUuid)) {
                        CookieService.this.onWriteData(address, null);
                    }

                    return false;
                }

                BluetoothGattService service = gatt.getService(UUID.fromString(groupUuid));

                if (service == null) {
                    //LOG
                    L.e(L.V.B, "WriteCharacteristic() : service is null, address = " + address);

                    if ("6e40ca03-b5a3-f393-e0a9-e50e24dcca9e".equalsIgnoreCase(childUuid)) {
                        CookieService.this.onWriteData(address, null);
                    }
                    return false;
                }

                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(childUuid));
                if (characteristic == null) {
                    //LOG
                    L.e(L.V.B, "WriteCharacteristic() : characteristic is null, address = " + address);

                    if ("6e40ca03-b5a3-f393-e0a9-e50e24dcca9e".equalsIgnoreCase(childUuid)) {
                        CookieService.this.onWriteData(address, null);
                    }
                    return false;
                }

                characteristic.setWriteType(writeType);

                if (valueType) {
                    characteristic.setValue(values);
                } else {
                    characteristic.setValue(value, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                }

                boolean result = gatt.writeCharacteristic(characteristic);

                if (result == false) {

                    //LOG
                    L.e(L.V.B, "WriteCharacteristic() : result is false, address = " + address);
                    // A refused write sets mBRetryWrite, starts a rediscovery and retries once
                    // immediately, and onServicesDiscovered consumes the flag. Listeners get 29 at
                    // the rediscovery and 41 if the retry is accepted; a second refusal reports
                    // null for ca03 and returns false.
                    CookieService.this.mBRetryWrite = true;
                    gatt.discoverServices();
                    CookieService.this.onRealTimeStatus(
                        new ControlResult(29, address));

                    result = gatt.writeCharacteristic(characteristic);

                    if (result == false) {

                        if ("6e40ca03-b5a3-f393-e0a9-e50e24dcca9e".equalsIgnoreCase(childUuid)) {
                            CookieService.this.onWriteData(address, null);
                        }
                        return false;
                    } else {
                        CookieService.this.onRealTimeStatus(new ControlResult(41));
                    }
                }

                // Write 완료가 되면 onCharacteristicWrite 가 불려진다.

                return true;
            }
        };
        this.notificationExecutor = new TimedCommand() {
            // result starts true, and a missing link, service or characteristic, or a refused
            // call, turns it false. A true return leaves the command thread waiting for
            // onDescriptorWrite.
            public final boolean execute(Bundle data) {
                String address = data.getString("Extra_Address");
                String bluetoothName = data.getString("Extra_Name");

                String groupUuid = data.getString("Extra_GroupUuid");
                String childUuid = data.getString("Extra_ChildUuid");
                boolean setNotification = data.getBoolean("Extra_KeyPress");

                BluetoothGatt gatt = CookieService.this.mBluetoothGatts.get(address);
                boolean result = true;

                // A missing link only marks failure here; the getService call below then throws
                // NullPointerException, which the catch turns into the same failure.
                if (gatt == null) {
                    //LOG
                    L.e(L.V.B, "mExecutorSetNotification() : mBluetoothGatts startScan fail,  addres = " + address);
                    result = false;
                }

                BluetoothGattService service = null;

                try {
                    service = gatt.getService(UUID.fromString(groupUuid));

                    if (service == null) {
                        //LOG
                        L.e(L.V.B, "mExecutorSetNotification() : service is null, address = " + address);
                        result = false;
                    }

                } catch (NullPointerException ex) {
                    L.e(L.V.B, "mExecutorSetNotification() : ", ex);
                    result = false;
                }

                if (service != null) {
                    BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(childUuid));

                    if (characteristic == null) {
                        //LOG
                        L.e(L.V.B, "mExecutorSetNotification() : characteristic is null, address = " + address);
                        result = false;
                    }

                    // The enable steps run only when the characteristic advertises notify;
                    // otherwise result keeps its value.
                    if (characteristic != null
                            && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {

                        boolean r = gatt.setCharacteristicNotification(characteristic, setNotification);

                        if (r == false) {
                            L.e(L.V.B, "mExecutorSetNotification() fail");
                            result = false;
                        }

                        // 이렇게 해야 notification callback 이 불려지는 것 같다.
                        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                        if (descriptor != null) {
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        }
                        // A characteristic without the descriptor fails like a refused write.
                        r = descriptor != null && gatt.writeDescriptor(descriptor);
                        if (r == false) {
                            L.e(L.V.B, "mExecutorSetNotification : writeDescriptor() fail");
                            result = false;
                        }

                    }
                }

                // Success moves mPendingStatus from NOTIFICATION_ERROR to RECEIVE_ERROR. On
                // failure listeners get 36, and mPendingStatus keeps NOTIFICATION_ERROR, so a
                // later drop is reported with that code.
                if (result) {
                    CookieService.this.mPendingStatus = DisconnectCode.RECEIVE_ERROR; // 접속 후 처음 notification 요청에 대한 SUCC 처리!!
                    return true;
                } else {
                    CookieService.this.onRealTimeStatus(new ControlResult(36, address, bluetoothName));
                    return false;
                }
            }
        };
    }

    /**
     * Class used for the client Binder.
     */
    public final class LocalBinder extends Binder {
        /**
         * Gives a bound client the running service instance, through which it calls the request
         * methods and registers listeners.
         */
        final CookieService cookieService = CookieService.this;
    }
}
