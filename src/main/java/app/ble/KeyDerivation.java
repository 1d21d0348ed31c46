/*
 * Derives two byte strings from a root key pair and a credential id. It runs the pair's MAC key as
 * CMAC in counter mode over a fixed input until at least 22 bytes exist, then splits that output.
 * The first result is prefixed with the credential id. DerivedKeys carries the two results back to
 * the caller.
 */
package app.ble;

import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.internal.util.ArrayUtils;
import com.assaabloy.seos.access.internal.util.ByteUtils;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.internal.util.HexUtils;

import java.util.Arrays;

public class KeyDerivation {
    private static final byte[] DERIVATION_CONSTANT = HexUtils.toBytes("000000000000000000 02 00");
    /**
     * Bytes of CMAC output needed: 6 go into part1 and 16 form part2.
     */
    private static final int OUTPUT_LENGTH = 22;

    private KeyDerivation() {
    }

    public static DerivedKeys derive(SymmetricKeyPair rootKey, short credentialId) {
        // Use CMAC in counter mode to derive key
        FluentOutputStream outputBlocks = new FluentOutputStream();
        // The counter starts at 1 and rises by one per block. Each block's CMAC is appended until
        // the total reaches 22 bytes, so any surplus from the last block is dropped by the split
        // below.
        for (byte i = 1; outputBlocks.size() < OUTPUT_LENGTH; i++) {
            // Each input is the credential id, the fixed constant, the value 176 as a short, then
            // the counter byte. Only the counter differs from block to block.
            byte[] data = new FluentOutputStream()
                    .write(ByteUtils.shortToByteArray(credentialId))
                    .write(DERIVATION_CONSTANT)
                    .write(ByteUtils.shortToByteArray((short) 176))
                    .write(i)
                    .toByteArray();

            outputBlocks.write(rootKey.macKey().cmac(data));
        }

        byte[] output = outputBlocks.toByteArray();

        // Split output into keys
        byte[] part1 = new FluentOutputStream()
                .write(ByteUtils.shortToByteArray(credentialId))
                .write(Arrays.copyOfRange(output, 0, 6))
                .toByteArray();
        // part1 above is the credential id followed by output bytes 0 to 5. This takes bytes 6
        // through 21, exactly 16 bytes, however long the output ran.
        byte[] part2 = Arrays.copyOfRange(output, 6, OUTPUT_LENGTH);

        return new DerivedKeys(part1, part2);
    }

    public static class DerivedKeys {
        private final byte[] part1;
        private final byte[] part2;

        public DerivedKeys(byte[] part1, byte[] part2) {
            this.part1 = ArrayUtils.copy(part1);
            this.part2 = ArrayUtils.copy(part2);
        }

        public byte[] getPart1() {
            return ArrayUtils.copy(part1);
        }

        public byte[] getPart2() {
            return ArrayUtils.copy(part2);
        }
    }
}
