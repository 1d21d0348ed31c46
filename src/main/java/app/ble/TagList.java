/*
 * Keeps an ordered list of Tags and serialises it by concatenating each tag's encoding. It also
 * parses a byte array back into tags. Order is insertion order and duplicates are kept, so find
 * returns the first match and toBytes reproduces the given order. Parsing reads objects until the
 * stream yields null and keeps only those whose tag byte matches a TagType. Read failures are
 * wrapped in SeosException.
 */
package app.ble;

import com.assaabloy.seos.access.domain.SeosInputStream;
import com.assaabloy.seos.access.domain.SeosObject;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.internal.util.HexUtils;
import com.assaabloy.seos.access.util.SeosException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class TagList {
    private final List<Tag> tags = new ArrayList<>();

    public TagList(Tag... tags) {
        this(Arrays.asList(tags));
    }

    public TagList(List<Tag> tags) {
        this.tags.addAll(tags);
    }

    public byte[] toBytes() {
        FluentOutputStream result = new FluentOutputStream();
        for (Tag tag : tags) {
            result.write(tag.toBytes());
        }
        return result.toByteArray();
    }

    public static TagList fromBytes(byte[] bytes) {
        return new TagList(parseTags(bytes));
    }

    public void add(Tag tag) {
        tags.add(tag);
    }

    /**
     * Same as toBytes but skips every MAC tag, wherever it sits and however many there are. The
     * other tags keep their order.
     */
    public byte[] toBytesWithoutMac() {
        FluentOutputStream result = new FluentOutputStream();
        for (Tag tag : tags) {
            if (tag.getType() != TagType.MAC) {
                result.write(tag.toBytes());
            }
        }
        return result.toByteArray();
    }

    /**
     * A linear scan that returns null when no tag of that type is present.
     */
    public Tag find(TagType tagType) {
        for (Tag tag : tags) {
            if (tag.getType() == tagType) {
                return tag;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder("{");
        for (Iterator<Tag> it = tags.iterator(); it.hasNext(); ) {
            Tag tag = it.next();
            result.append(tag);
            if (it.hasNext()) {
                result.append(", ");
            }
        }
        return result.append('}').toString();
    }

    /**
     * An IOException anywhere aborts the whole parse, and the message carries the full input in
     * hex.
     */
    private static List<Tag> parseTags(byte[] bytes) {
        List<Tag> tags = new ArrayList<>();
        SeosInputStream stream = new SeosInputStream(bytes);
        try {
            SeosObject obj;
            while ((obj = stream.readObject()) != null) {
                parseTag(tags, obj);
            }
            return tags;
        } catch (IOException e) {
            throw new SeosException("Failed to read tag list from stream, data: " + HexUtils.toHex(bytes), e);
        }
    }

    private static void parseTag(List<Tag> tags, SeosObject obj) {
        try {
            // The tag number is cut to its low byte before lookup. Codes with no TagType throw
            // from fromCode and are dropped silently, so a list may parse to fewer tags, or none.
            tags.add(new Tag(TagType.fromCode((byte) obj.seosTag().tag()), obj.seosData()));
        } catch (EnumConstantNotPresentException ignored) {
        }
    }

    public enum TagType {
        CRYPTOGRAM((byte) 0x85),
        LENGTH_EXPECTED((byte) 0x97),
        MAC((byte) 0x8E),
        STATUS_WORD((byte) 0x99),
        ALGORITHM_INFO((byte) 0xCD);

        private final byte code;

        TagType(byte code) {
            this.code = code;
        }

        public final byte getCode() {
            return code;
        }

        /**
         * A linear search over the constants. An unknown code throws
         * EnumConstantNotPresentException, which parseTag relies on to skip the entry.
         */
        public static TagType fromCode(byte code) {
            for (TagType tag : values()) {
                if (tag.code == code) {
                    return tag;
                }
            }
            throw new EnumConstantNotPresentException(TagType.class, HexUtils.toHex(code));
        }

        /**
         * Matches the constant name exactly; an unknown name throws IllegalArgumentException.
         */
        public static TagType fromName(String tagName) {
            return valueOf(TagType.class, tagName);
        }

    }
}
