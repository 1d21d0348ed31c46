// Stand-in for the mobile-keys SDK's BLE session states (proprietary, not served): the states the app names.
package com.assaabloy.mobilekeys.api.ble;

public enum SessionState {
    CLOSED,
    CONNECTED,
    SUBSCRIBED,
    UNSUBSCRIBED,
    TRANSMIT,
    RECEIVE,
    REQUESTING_MTU_UPDATE,
    REQUEST_CONNECTION_PRIORITY,
    TIMEOUT,
    DISCONNECTED
}
