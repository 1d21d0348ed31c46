// Stand-in for the Seos SDK's key pair (proprietary, not served); AES-CMAC (RFC 4493) on javax.crypto.
package com.assaabloy.seos.access.crypto;

import com.assaabloy.seos.access.internal.util.ArrayUtils;

import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SymmetricKeyPair {
    private final MacKey macKey;

    public SymmetricKeyPair(byte[] encryptionKey, byte[] macKey) {
        this.macKey = new MacKey(macKey);
    }

    public MacKey macKey() {
        return macKey;
    }

    public static class MacKey {
        private final byte[] key;

        MacKey(byte[] key) {
            this.key = ArrayUtils.copy(key);
        }

        public byte[] cmac(byte[] data) {
            try {
                Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
                aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
                byte[] k1 = doubled(aes.doFinal(new byte[16]));
                byte[] k2 = doubled(k1);
                int blocks = Math.max(1, (data.length + 15) / 16);
                boolean complete = data.length > 0 && data.length % 16 == 0;
                byte[] last = new byte[16];
                int offset = (blocks - 1) * 16;
                System.arraycopy(data, offset, last, 0, data.length - offset);
                if (!complete) {
                    last[data.length - offset] = (byte) 0x80;
                }
                xor(last, complete ? k1 : k2, 0);
                byte[] x = new byte[16];
                for (int i = 0; i < blocks - 1; i++) {
                    xor(x, data, i * 16);
                    x = aes.doFinal(x);
                }
                xor(x, last, 0);
                return aes.doFinal(x);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }

        private static byte[] doubled(byte[] block) {
            byte[] result = new byte[16];
            for (int i = 0; i < 16; i++) {
                result[i] = (byte) ((block[i] << 1) | (i < 15 ? (block[i + 1] & 0xFF) >>> 7 : 0));
            }
            if ((block[0] & 0x80) != 0) {
                result[15] ^= (byte) 0x87;
            }
            return result;
        }

        private static void xor(byte[] target, byte[] source, int offset) {
            for (int i = 0; i < 16; i++) {
                target[i] ^= source[offset + i];
            }
        }
    }
}
