// Stand-in for the mobile-keys SDK's scanner type (proprietary, not served); no member is called.
package com.assaabloy.mobilekeys.api.ble;

public interface BleScanner {
}
