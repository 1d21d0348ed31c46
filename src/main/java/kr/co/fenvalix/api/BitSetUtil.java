/*
 * Packs bit flags into a byte array. Bit n lives in byte n/8 under mask 1 << (n % 8), and the
 * whole array can be read back to pass on.
 */
package kr.co.fenvalix.api;

import java.util.Arrays;

public class BitSetUtil {
    private byte[] value;
    private int BYTE_SIZE = 8;

    public BitSetUtil(int size)
    {
        //number of bytes required
        value = new byte[((size + BYTE_SIZE - 1) / BYTE_SIZE)];
    }

    // Copies the given bytes
    public BitSetUtil(byte[] value)
    {
        this.value = Arrays.copyOf(value, value.length);
    }

    public void set(int bit)
    {
        // Bit 10 lands in byte 1 under mask 0x04. A bit past the end of the array throws
        // ArrayIndexOutOfBoundsException.
        int index = bit / BYTE_SIZE;
        value[index] |= ((byte)(1 << (bit % BYTE_SIZE)));
    }

    public boolean get(int bit)
    {
        int index = bit / BYTE_SIZE;
        return ((value[index] & ((byte)(1 << (bit % BYTE_SIZE)))) != 0);
    }

    public void clear(int bit)
    {
        int index = bit / BYTE_SIZE;
        value[index] &= ~((byte)(1 << (bit % BYTE_SIZE)));
    }

    public byte[] getValue() {
        // Returns the backing array itself, so later set or clear calls show in it.
        return value;
    }
}
