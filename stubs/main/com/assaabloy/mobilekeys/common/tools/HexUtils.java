// Stand-in for the mobile-keys SDK's hex helper (proprietary, not served).
package com.assaabloy.mobilekeys.common.tools;

public final class HexUtils {
    private HexUtils() {
    }

    public static String toHex(byte[] data) {
        return com.assaabloy.seos.access.internal.util.HexUtils.toHex(data);
    }
}
