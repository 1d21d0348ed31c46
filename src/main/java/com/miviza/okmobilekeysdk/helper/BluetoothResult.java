/*
 * Splits one complete message from the module into payload text, a 128-byte signature and a type.
 * Messages of 130 bytes or fewer are left unparsed, with null type, payload and signature and
 * valid false. Payloads starting with "key:" are read further for a success flag and a data
 * string; anything else is treated as a valid nonce.
 */
package com.miviza.okmobilekeysdk.helper;

import java.io.Serializable;
import java.util.Arrays;

public class BluetoothResult implements Serializable {

    private String type;
    private String payload;
    private String signature;
    private String data;
    private String moduleName;
    private boolean valid = false;
    private boolean success = false;
    private byte[] rawPayload;

    /**
     * For example, a 140-byte message is parsed, but a 130-byte one only records the module name.
     */
    BluetoothResult(byte[] data, String moduleName) {
        if (data.length > 130) {
            parseResult(data);
        }
        this.moduleName = moduleName;
    }

    private void parseResult(byte[] rawPayload) {
        this.rawPayload = rawPayload;
        // With 140 bytes the signature is bytes 10 to 137 and the payload is bytes 0 to 9; the
        // last two bytes (the CR LF terminator) are dropped.
        signature = new String(Arrays.copyOfRange(rawPayload, rawPayload.length - 130, rawPayload.length - 2));
        payload = new String(Arrays.copyOfRange(rawPayload, 0, rawPayload.length - 130));
        if ((new String(Arrays.copyOfRange(rawPayload, 0, 4))).equals("key:")) {
            type = "key";
            parsePayload();
        } else {
            type = "nonce";
            // Only nonce results are marked valid; key results keep valid false.
            valid = true;
        }
    }

    private void parsePayload() {
        // Bytes 4 to 7, right after "key:", must read as the text "0x01" for success.
        String success = new String(Arrays.copyOfRange(rawPayload, 4, 8));
        if (success.equals("0x01"))
            this.success = true;
        int dataEnd = rawPayload.length - 130;
        // The guard avoids copyOfRange throwing when the payload end falls before byte 12; for
        // example, a payload end of 10 yields an empty data string.
        if (dataEnd >= 12) {
            data = new String(Arrays.copyOfRange(rawPayload, 12, dataEnd));
        } else {
            data = "";
        }
    }

    public String getType() {
        return type;
    }

    public String getSignature() {
        return signature;
    }

    public String getPayload() {
        return payload;
    }

    public boolean isValid() {
        return valid;
    }

    public String getData() {
        return data;
    }

    public byte[] getRawPayload() {
        return rawPayload;
    }

    public boolean isSuccessful() {
        return success;
    }

    public String getModuleName() {
        return moduleName;
    }

    @Override
    public String toString() {
        // Concatenates payload and signature, so the CR LF terminator is not included.
        return payload + signature;
    }
}
