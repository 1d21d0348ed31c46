// Stand-in for the Seos SDK's chained byte writer (proprietary, not served).
package com.assaabloy.seos.access.internal.util;

import java.io.ByteArrayOutputStream;

public class FluentOutputStream {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public FluentOutputStream write(byte b) {
        out.write(b);
        return this;
    }

    public FluentOutputStream write(byte[] data) {
        out.write(data, 0, data.length);
        return this;
    }

    /** BER-TLV length: one byte below 0x80, else 0x81 or 0x82 followed by the length. */
    public FluentOutputStream writeLength(int length) {
        if (length < 0x80) {
            return write((byte) length);
        }
        if (length <= 0xFF) {
            return write((byte) 0x81).write((byte) length);
        }
        if (length <= 0xFFFF) {
            return write((byte) 0x82).write((byte) (length >> 8)).write((byte) length);
        }
        throw new IllegalArgumentException("Length too large: " + length);
    }

    public int size() {
        return out.size();
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }
}
