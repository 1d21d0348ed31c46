// Stand-in for the Seos SDK's TLV object (proprietary, not served).
package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.internal.util.ArrayUtils;

public class SeosObject {
    private final SeosTag tag;
    private final byte[] data;

    public SeosObject(SeosTag tag, byte[] data) {
        this.tag = tag;
        this.data = ArrayUtils.copy(data);
    }

    public SeosTag seosTag() {
        return tag;
    }

    public byte[] seosData() {
        return ArrayUtils.copy(data);
    }
}
