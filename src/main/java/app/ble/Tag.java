/*
 * Represents one tag-length-value element: a TagType and its data bytes. toBytes encodes it as the
 * type code, a length field and then the data. TagList builds, encodes and parses lists of these.
 */
package app.ble;

import com.assaabloy.seos.access.internal.util.ArrayUtils;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.internal.util.HexUtils;

public class Tag {
    private final TagList.TagType type;
    private final byte[] data;

    public Tag(TagList.TagType type, byte[] data) {
        this.type = type;
        this.data = ArrayUtils.copy(data);
    }

    public static Tag ofEmpty(TagList.TagType type) {
        return new Tag(type, new byte[0]);
    }

    public static Tag of(TagList.TagType type, byte[] data) {
        return new Tag(type, data);
    }

    /**
     * This is the size of the whole encoding, code and length field included, not just the data.
     * It re-encodes on every call.
     */
    public int getLength() {
        return toBytes().length;
    }

    public byte[] getData() {
        return ArrayUtils.copy(data);
    }

    public TagList.TagType getType() {
        return type;
    }

    public byte[] toBytes() {
        return new FluentOutputStream()
                .write(type.getCode())
                .writeLength(data.length)
                .write(data)
                .toByteArray();
    }

    @Override
    public String toString() {
        // Prints the type name and the data in hex, without the code or length.
        return type.name() + " " + HexUtils.toHex(data);
    }
}
