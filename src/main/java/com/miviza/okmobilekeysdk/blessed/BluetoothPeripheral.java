/*
 * Owns one BluetoothDevice's GATT client. connect opens it, and the GATT callback tracks state,
 * starts service discovery after a connection and clears all per-connection state on any drop.
 * Writes and notification changes enter a FIFO queue, and commandBusy lets only one run at a time,
 * as a Handler task. The next command starts when the matching onCharacteristicWrite or
 * onDescriptorWrite arrives, or at once when the platform call returns false. Connection events go
 * to the central through InternalCallback, and GATT results go, posted to the Handler, to the
 * current BluetoothPeripheralCallback.
 */
package com.miviza.okmobilekeysdk.blessed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

/**
 * One remote lock: its GATT connection, with reads of its services and a queue of writes, as
 * Android allows only one GATT operation at a time.
 */
public class BluetoothPeripheral {
    public static final int STATE_DISCONNECTED = BluetoothProfile.STATE_DISCONNECTED;
    /**
     * The descriptor that setNotify writes to turn notifications or indications on or off.
     * onDescriptorWrite checks for it to keep notifying current.
     */
    private static final UUID CCC_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    interface InternalCallback {
        void connected(BluetoothPeripheral peripheral);

        void connectFailed(BluetoothPeripheral peripheral, int status);

        void disconnected(BluetoothPeripheral peripheral, int status);
    }

    private final Context context;
    private final BluetoothDevice device;
    private final InternalCallback listener;
    private final Handler handler;
    /**
     * Cleared on every drop, so no queued command runs against a closed connection.
     */
    private final Queue<Runnable> commands = new LinkedList<>();
    /**
     * Characteristics whose last successful CCC write had a non-zero first byte; read by
     * isNotifying.
     */
    private final Set<BluetoothGattCharacteristic> notifying = new HashSet<>();
    /**
     * True from the moment a command is posted until its GATT callback, or its failed start, calls
     * completedCommand.
     */
    private boolean commandBusy = false;
    /**
     * A do-nothing default, so events that arrive before setPeripheralCallback have somewhere to
     * go.
     */
    private BluetoothPeripheralCallback peripheralCallback = new BluetoothPeripheralCallback() {
    };
    private BluetoothGatt gatt;
    /**
     * Goes to CONNECTING in connect, to CONNECTED on success, to DISCONNECTING in disconnect, and
     * back to DISCONNECTED only in the GATT callback.
     */
    private int state = BluetoothProfile.STATE_DISCONNECTED;

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // Saved before the update so that a drop can be told apart: from CONNECTING it is a
            // failed connect, and from any other state it is a disconnect.
            int previous = state;
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                state = BluetoothProfile.STATE_CONNECTED;
                listener.connected(BluetoothPeripheral.this);
                // Discovery runs as a Handler task, and if the platform refuses to start it the
                // link is disconnected.
                handler.post(() -> {
                    if (gatt != null && !gatt.discoverServices()) disconnect();
                });
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                state = BluetoothProfile.STATE_DISCONNECTED;
                commands.clear();
                commandBusy = false;
                notifying.clear();
                // Closing releases the client, and setting gatt to null makes later writes,
                // setNotify calls and queued commands see no connection.
                g.close();
                gatt = null;
                if (previous == BluetoothProfile.STATE_CONNECTING) listener.connectFailed(BluetoothPeripheral.this, status);
                else listener.disconnected(BluetoothPeripheral.this, status);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // A failed discovery drops the link rather than leaving it connected without services.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                disconnect();
                return;
            }
            handler.post(() -> peripheralCallback.onServicesDiscovered(BluetoothPeripheral.this));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
            // Only the CCC descriptor updates notifying and is reported, but every descriptor
            // write frees the queue.
            if (descriptor.getUuid().equals(CCC_DESCRIPTOR_UUID)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    byte[] value = descriptor.getValue();
                    // The enable values for notification and for indication both have a non-zero
                    // first byte and the disable value has zero, so the set tracks either kind of
                    // subscription.
                    if (value != null && value.length > 0 && value[0] != 0) notifying.add(characteristic);
                    else notifying.remove(characteristic);
                }
                handler.post(() -> peripheralCallback.onNotificationStateUpdate(BluetoothPeripheral.this, characteristic, status));
            }
            completedCommand();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // Read here, before completedCommand on the next line can start a queued write that
            // sets a new value on the same characteristic.
            byte[] value = characteristic.getValue();
            handler.post(() -> peripheralCallback.onCharacteristicWrite(BluetoothPeripheral.this, value, characteristic, status));
            completedCommand();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            // Notifications bypass the queue and never call completedCommand.
            handler.post(() -> peripheralCallback.onCharacteristicUpdate(BluetoothPeripheral.this, value, characteristic, BluetoothGatt.GATT_SUCCESS));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // Platforms that only call this two-argument form land here, and it forwards the
            // characteristic's value to the newer path.
            onCharacteristicChanged(g, characteristic, characteristic.getValue());
        }
    };

    BluetoothPeripheral(Context context, BluetoothDevice device, InternalCallback listener, Handler handler) {
        this.context = context;
        this.device = device;
        this.listener = listener;
        this.handler = handler;
    }

    void setPeripheralCallback(BluetoothPeripheralCallback peripheralCallback) {
        this.peripheralCallback = peripheralCallback;
    }

    void connect() {
        state = BluetoothProfile.STATE_CONNECTING;
        // autoConnect is false, which makes a direct connection attempt, and TRANSPORT_LE keeps
        // dual-mode devices on BLE.
        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    void disconnect() {
        if (gatt != null) {
            // gatt stays set until the GATT callback closes it.
            state = BluetoothProfile.STATE_DISCONNECTING;
            gatt.disconnect();
        }
    }

    public String getName() {
        return device.getName();
    }

    public String getAddress() {
        return device.getAddress();
    }

    public int getState() {
        return state;
    }

    public BluetoothGattService getService(UUID serviceUUID) {
        // Null before a connection, after a drop, or while discovery has not found the service.
        return gatt != null ? gatt.getService(serviceUUID) : null;
    }

    public BluetoothGattCharacteristic getCharacteristic(UUID serviceUUID, UUID characteristicUUID) {
        BluetoothGattService service = getService(serviceUUID);
        return service != null ? service.getCharacteristic(characteristicUUID) : null;
    }

    public boolean isNotifying(BluetoothGattCharacteristic characteristic) {
        return notifying.contains(characteristic);
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value, int writeType) {
        if (gatt == null || characteristic == null || value == null) return false;
        // Copied now so that later changes to the caller's array don't change what is sent.
        byte[] bytes = value.clone();
        // true means only that the write was queued; the outcome arrives through
        // onCharacteristicWrite.
        return enqueue(() -> {
            characteristic.setWriteType(writeType);
            characteristic.setValue(bytes);
            // A write the platform refuses, or one reached after a drop, frees the queue at once
            // so that later commands still run.
            if (gatt == null || !gatt.writeCharacteristic(characteristic)) completedCommand();
        });
    }

    public boolean setNotify(BluetoothGattCharacteristic characteristic, boolean enable) {
        if (gatt == null || characteristic == null) return false;
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCC_DESCRIPTOR_UUID);
        if (descriptor == null) return false;
        byte[] value;
        // Example: enabling a characteristic that has PROPERTY_INDICATE writes the indication
        // value, even if it also supports notify. Disabling writes the disable value.
        if (!enable) value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
        else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0)
            value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
        else value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        return enqueue(() -> {
            // Registers locally first so the platform delivers onCharacteristicChanged. If that
            // fails, no descriptor is written.
            if (gatt == null || !gatt.setCharacteristicNotification(characteristic, enable)) {
                completedCommand();
                return;
            }
            descriptor.setValue(value);
            if (!gatt.writeDescriptor(descriptor)) completedCommand();
        });
    }

    private boolean enqueue(Runnable command) {
        commands.add(command);
        nextCommand();
        return true;
    }

    private void nextCommand() {
        // Waits while a command is in flight; completedCommand calls this again.
        if (commandBusy) return;
        Runnable command = commands.poll();
        if (command == null) return;
        commandBusy = true;
        // Posted rather than run inline, so a command queued from a GATT callback thread still
        // runs on the Handler.
        handler.post(command);
    }

    private void completedCommand() {
        // Clearing the flag before polling is what lets the next queued command start.
        commandBusy = false;
        nextCommand();
    }
}
