// Stand-in for the mobile-keys SDK's UUID pair (proprietary, not served); no member is called.
package com.assaabloy.mobilekeys.api.ble.util;

public final class UuidPair {
}
