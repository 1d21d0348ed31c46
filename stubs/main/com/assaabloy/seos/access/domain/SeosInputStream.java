// Stand-in for the Seos SDK's BER-TLV reader (proprietary, not served).
package com.assaabloy.seos.access.domain;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;

public class SeosInputStream {
    private final ByteArrayInputStream in;

    public SeosInputStream(byte[] bytes) {
        in = new ByteArrayInputStream(bytes);
    }

    /** The next tag, length and value, or null at the end of the input. */
    public SeosObject readObject() throws IOException {
        int first = in.read();
        if (first < 0) {
            return null;
        }
        int tag = first;
        if ((first & 0x1F) == 0x1F) {
            int next;
            do {
                next = readByte();
                tag = (tag << 8) | next;
            } while ((next & 0x80) != 0);
        }
        int length = readByte();
        if (length > 0x80) {
            int count = length & 0x7F;
            if (count > 3) {
                throw new IOException("Unsupported length field of " + count + " bytes");
            }
            length = 0;
            for (int i = 0; i < count; i++) {
                length = (length << 8) | readByte();
            }
        } else if (length == 0x80) {
            throw new IOException("Indefinite length not supported");
        }
        byte[] data = new byte[length];
        if (in.read(data, 0, length) != length) {
            throw new EOFException("Value shorter than its length " + length);
        }
        return new SeosObject(new SeosTag(tag), data);
    }

    private int readByte() throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException("Truncated TLV object");
        }
        return b;
    }
}
