// Stand-in for the Seos SDK's hex helper (proprietary, not served).
package com.assaabloy.seos.access.internal.util;

public final class HexUtils {
    private HexUtils() {
    }

    public static String toHex(byte[] data) {
        StringBuilder result = new StringBuilder();
        for (byte b : data) {
            result.append(toHex(b));
        }
        return result.toString();
    }

    public static String toHex(byte b) {
        return String.format("%02X", b & 0xFF);
    }

    /** Whitespace between digits is ignored. */
    public static byte[] toBytes(String hex) {
        String digits = hex.replaceAll("\\s", "");
        if (digits.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd number of hex digits: " + hex);
        }
        byte[] result = new byte[digits.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return result;
    }
}
