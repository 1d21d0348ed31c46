// Stand-in for the Seos SDK's TLV tag (proprietary, not served).
package com.assaabloy.seos.access.domain;

public class SeosTag {
    private final int tag;

    public SeosTag(int tag) {
        this.tag = tag;
    }

    /** The tag bytes as one big-endian number. */
    public int tag() {
        return tag;
    }
}
