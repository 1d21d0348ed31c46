// Stand-in for the mobile-keys SDK's app callback (proprietary, not served); no member is called.
package com.assaabloy.mobilekeys.api;

public interface MobileKeysCallback {
}
