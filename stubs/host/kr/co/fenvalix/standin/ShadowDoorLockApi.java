// Stand-in for libDoorLock.so (DoorLockApi's natives), which cannot be had: a Robolectric shadow.
package kr.co.fenvalix.standin;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kr.co.fenvalix.api.DoorLockApi;
import kr.co.fenvalix.api.DoorLockApiCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Registered with @Config(shadows = ShadowDoorLockApi.class). It plays the phone side of the
 * stand-in lock's plain protocol (see StandInDoorLock): the lock sends "N" + nonce, this answers
 * through writeData with "A" + proof(code, serial, nonce), the lock's "R" frame becomes an AUTH
 * header for onResult. Natives not written here do nothing.
 */
@Implements(DoorLockApi.class)
public class ShadowDoorLockApi {
    private static String sSerial;
    private static String sCode;

    @Implementation
    protected static void initialize() {
    }

    /** ServiceManager passes (handler, role, lock serial, key code, sequence, card extra). */
    @Implementation
    protected static void use(Object handler, int role, String serial, String code, short sequence, String extra) {
        sSerial = serial;
        sCode = code;
    }

    @Implementation
    protected static void useguest(Object handler, String serial, String code) {
        use(handler, 0, serial, code, (short) 0, null);
    }

    @Implementation
    protected static void done() {
        sSerial = null;
        sCode = null;
    }

    @Implementation
    protected static void receive(Object handler, byte[] data) {
        DoorLockApiCallback callback = (DoorLockApiCallback) handler;
        if (sSerial == null || data.length == 0)
            return;

        if (data[0] == 'N') {
            byte[] nonce = Arrays.copyOfRange(data, 1, data.length);
            ByteBuffer answer = ByteBuffer.allocate(17).put((byte) 'A').put(proof(sCode, sSerial, nonce));
            callback.writeData(answer.array(), 3000);
        } else if (data[0] == 'R' && data.length >= 12) {
            // AUTH header as ActionResult reads it: type, serial, result, door, lock type,
            // version, battery, rtc status, rtc seconds.
            ByteBuffer header = ByteBuffer.allocate(23).order(ByteOrder.LITTLE_ENDIAN);
            header.putInt(0x01).put(Arrays.copyOf(sSerial.getBytes(), 8)).put(data, 1, 11);
            callback.onResult(header.array(), null);
        }
    }

    /** The first 16 bytes of HMAC-SHA256 over nonce + serial, keyed with the hex key code. */
    public static byte[] proof(String code, String serial, byte[] nonce) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(DoorLockApi.hexStringToByteArray(code), "HmacSHA256"));
            mac.update(nonce);
            return Arrays.copyOf(mac.doFinal(serial.getBytes()), 16);
        } catch (GeneralSecurityException | IllegalArgumentException ex) {
            return new byte[16];
        }
    }
}
