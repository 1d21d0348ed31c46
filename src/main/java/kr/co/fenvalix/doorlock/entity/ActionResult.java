/*
 * Decodes one door lock reply, made of a fixed header and an optional data block, into a result
 * object read through getters. The constructor reads the reply type from the first four header
 * bytes and the serial from the next eight. A switch on the type then decides which later header
 * bytes and which data layout to parse. Fields that a type does not parse keep their defaults of 0
 * or null, so a getter is meaningful only for the types that set it. isError, isOpened and
 * isNotSupport interpret the stored result and door control bytes against the RESULT_ constants.
 */
package kr.co.fenvalix.doorlock.entity;

import android.util.SparseBooleanArray;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import kr.co.fenvalix.api.BitSetUtil;
import kr.co.fenvalix.api.DoorLockApi;
import kr.co.fenvalix.doorlock.L;

public class ActionResult {

    /**
     * Result codes compared with the masked result byte. RESULT_OPENING and RESULT_DOOR_OPEN share
     * 0x4F, and some values repeat among the type codes below, such as 0x42 and 0x52. The two
     * groups are read from different places and never compared with each other.
     */
    static final int RESULT_SUCCESS = 0x53;
    static final int RESULT_MISMATCH = 0x4D;
    static final int RESULT_DUPLICATE_NAME = 0x4E;
    static final int RESULT_OPENING = 0x4F;
    static final int RESULT_DOOR_OPEN = 0x4F;
    static final int RESULT_BLOCKING = 0x42;
    static final int RESULT_DOOR_CLOSE = 0x43;
    static final int RESULT_EMERGENCY = 0x45;
    static final int RESULT_FAILURE = 0x46;
    static final int RESULT_SEQUENCE = 0x4B;
    static final int RESULT_RESERVATION = 0x52;
    static final int RESULT_TIME = 0x54;
    static final int RESULT_SUCCESS_NO_DOOR_CONTROL = 0x73;

    /**
     * These values are above 0x7F, which is why each result byte is masked with 0xFF before
     * comparison. Without the mask, 0xE2 would read as -30.
     */
    static final int RESULT_CARD_SETUP_ERROR = 0xE2;
    static final int RESULT_TIME_ERROR = 0xE1;
    static final int RESULT_NOT_SUPPORT = 0xC1;

    static final int RESULT_NOT_SUPPORT_DOOR_LOCK_LOG = 0xE8;
    static final int RESULT_NOT_SUPPORT_AUTO_CLOSE = 0xE4;

    /**
     * Type codes matched by the constructor's switch. A new code added to that switch must differ
     * from every existing case label, or the class will not compile.
     */
    public static final int AUTH = 0x01;
    public static final int SETUP = 0x02;
    public static final int GUEST = 0x04;
    public static final int SETUP_READ = 0x32;
    public static final int SETUP_WRITE = 0x33;

    public static final int CARD_BLOCKING_WRITE = 0x74;
    public static final int CARD_BLOCKING_READ = 0x72;

    public static final int SETUP_SUPPORT_CARD_READ = 0x91;
    public static final int SETUP_SUPPORT_CARD_WRITE = 0x92;

    public static final int SETUP_SUPPORT_TX_READ = 0x94;
    public static final int SETUP_SUPPORT_TX_WRITE = 0x98;

    public static final int CARD_UPDATE = 0x51;
    public static final int CARD_DELETE = 0x52;

    public static final int CARD_DOOR_TYPE = 0x71;

    public static final int PERIOD_OTP_READ = 0x81;
    public static final int PERIOD_OTP_WRITE = 0x82;

    public static final int SEQUENCE_UPDATE = 0x54;
    public static final int COUNTER_SYNC = 0x42;
    public static final int PROGRAM_CODE = 0x48;
    public static final int CODE_BOOK_INSERT = 0x11;
    public static final int CODE_BOOK_DELETE = 0x12;
    public static final int CODE_BOOK_READ = 0x13;
    public static final int USER_CODE_INSERT = 0x45;
    public static final int USER_CODE_DELETE = 0x46;
    public static final int USER_CODE_READ = 0x38;
    public static final int GUEST_KEY = 0x41;


    public static final int LOG_READ = 0x21;

    public static final int DOOR_LOCK_LOG = 0x61;
    public static final int DOOR_LOCK_UPDATE = 0x62;

    public static final int MOBILE_CARD = 0xA1;

    public static final int GENERAL_ERROR = 0xFF;

    private String mSerial;
    private int mResult;
    private int mStatus;
    private int mDoorControl;
    private int mDoorLockType;
    private int mBattery;
    private int mPeriodLength;
    private long mPeriodStartTime;
    private String mVersion;
    private String mCode;
    private String mCodeSerial;
    private int mType;

    private int mDoorType;
    private int mHotelId;

    private int mDoorLockCardLength;

    private ArrayList<String> CodeBookSerial;
    private ArrayList<DoorLockLog> DoorLockLogs;

    private Date mRtcDate;
    private String mRtcStatus;

    private DoorLockSetup mDoorLockSetup;
    private SparseBooleanArray mDoorLockCard;

    private byte mTxSupport;
    private int mTxAdvertise;
    private int mTxConnected;

    private ActionResult(int type) {
        mType = type;
    }

    public ActionResult(byte[] header, byte[] data) {
        // The type is the first four header bytes read as a little-endian int, so bytes 01 00 00
        // 00 give AUTH.
        mType = ByteBuffer.wrap(header, 0, 4).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get();
        ByteBuffer serial = ByteBuffer.allocate(8);
        serial.put(header, 4, 8);
        // The eight serial bytes are decoded with the platform charset, and any zero padding stays
        // in the string as NUL characters.
        mSerial = new String(serial.array());
        L.d(L.V.S, "Type = " + mType + ", Serial = " + mSerial);

        switch (mType) {
            case AUTH:
            case SETUP:
            case GUEST:
                mResult = header[12] & 0xFF;
                mDoorControl = header[13] & 0xFF;
                mDoorLockType = header[14] & 0xFF;
                // The two version bytes print as major.minor with a two-digit minor, so 1 and 5
                // give "1.05".
                mVersion = String.format(Locale.US, "%d.%02d", header[15], header[16]);
                mBattery = header[17];

                mRtcStatus = DoorLockApi.byteToHexString(header[18]);
                // The device clock is in seconds. Multiplying by 1000L widens to long before the
                // multiply, so the millisecond value cannot overflow int.
                mRtcDate = new Date(ByteBuffer.wrap(header, 19, 4)
                        .order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L);

                break;

            case SETUP_READ:
                mResult = header[12] & 0xFF;

                // On any result other than success, the setup stays null, and getDoorLockSetup
                // returns null for this type.
                if (mResult == RESULT_SUCCESS) {
                    mDoorLockSetup = new DoorLockSetup();
                    mDoorLockSetup.setAutoLockTime(header[13]);
                    mDoorLockSetup.setAutoLock(header[14] != 0);
                    mDoorLockSetup.setSound(header[15] != 0);
                    mDoorLockSetup.setProtect(header[16] != 0);
                    mDoorLockSetup.setUserCode(header[17] != 0);
                    mDoorLockSetup.setAutoLockTimeEx(header[18]);
                } else {
                    mDoorLockSetup = null;
                }
                break;

            case PERIOD_OTP_READ:
            case PERIOD_OTP_WRITE:

                mResult = header[12] & 0xFF;
                mPeriodLength = header[13] & 0xFF;
                // The start time is kept as the raw signed 32-bit value. It is not scaled to
                // milliseconds as the RTC date is.
                mPeriodStartTime = ByteBuffer.wrap(header, 14, 4)
                        .order(ByteOrder.LITTLE_ENDIAN).getInt();
                break;

            case CARD_DOOR_TYPE:
                mResult = header[12] & 0xFF;
                mDoorType = header[13] & 0xFF;
                // The hotel id is read signed, so four 0xFF bytes give -1, which getCard treats
                // the same as 0.
                mHotelId = ByteBuffer.wrap(header, 14, 4)
                        .order(ByteOrder.LITTLE_ENDIAN).getInt();
                break;


            case DOOR_LOCK_LOG:
                mResult = header[12] & 0xFF;
                mStatus = header[13] & 0xFF;
                break;

            // Up to seven slots of 13 bytes each, where each slot is a length byte followed by
            // that many characters. Parsing stops at the first slot whose start or text lies past
            // the data, or whose length byte is above 127 and so reads as negative. For example,
            // length 5 at offset 13 reads data[14] through data[18].
            case USER_CODE_READ:
                CodeBookSerial = new ArrayList<>();

                if (data != null) {
                    for (int i = 0; i < 7; i++) {
                        int offset = i * 13;
                        if (offset >= data.length) {
                            break;
                        }
                        int length = data[offset];
                        if (length < 0 || offset + 1 + length > data.length) {
                            break;
                        }
                        CodeBookSerial.add(new String(data, offset + 1, length));
                    }
                }

                mResult = header[12] & 0xFF;
                mStatus = header[13] & 0xFF;
                break;

            case CARD_DELETE:
            case COUNTER_SYNC:
            case GUEST_KEY:
            case SEQUENCE_UPDATE:
            case PROGRAM_CODE:
            case USER_CODE_DELETE:
            case USER_CODE_INSERT:
            case SETUP_WRITE:
            case CARD_UPDATE:
            case DOOR_LOCK_UPDATE:
                mResult = header[12] & 0xFF;
                break;

            case CARD_BLOCKING_READ:
            case CARD_BLOCKING_WRITE:
                mResult = header[12] & 0xFF;
                break;

            // The card map is created only on success. It stays empty when no data came, and stays
            // null on failure.
            case SETUP_SUPPORT_CARD_READ:
            case SETUP_SUPPORT_CARD_WRITE:
                mResult = header[12] & 0xFF;
                mDoorLockCardLength = header[13] & 0xFF;

                if (mResult == RESULT_SUCCESS) {
                    mDoorLockCard = new SparseBooleanArray();

                    if (data != null && data.length > 0) {
                        BitSetUtil bitSet = new BitSetUtil(data);
                        // Card numbers are 1-based: when BitSetUtil reports index i as set, card i
                        // + 1 is stored as true. Only the first mDoorLockCardLength indices are
                        // checked, and clear indices add no entry.
                        for (int i = 0; i < mDoorLockCardLength; i++) {
                            if (bitSet.get(i)) {
                                mDoorLockCard.append(i + 1, true);
                            }
                        }
                    }
                }
                break;

            case CODE_BOOK_DELETE:
                mResult = header[12] & 0xFF;

                ByteBuffer remainId = ByteBuffer.allocate(4);
                remainId.put(header, 13, 4);
                // The four id bytes are stored through DoorLockApi.byteToHexString. The insert
                // reply below keeps eight id bytes as text instead.
                mCodeSerial = DoorLockApi.byteToHexString(remainId.array());

                L.v(L.V.S, "Code Serial = " + mCodeSerial);
                break;

            case CODE_BOOK_INSERT:
                mResult = header[12] & 0xFF;

                // The code id follows the result byte, as in the code-book delete layout.
                ByteBuffer codeId = ByteBuffer.allocate(8);
                codeId.put(header, 13, 8);
                mCodeSerial = new String(codeId.array());

                if (data != null && data.length > 0) {
                    mCode = new String(data);
                    // Only the length of the code is logged, so the code's value never reaches
                    // logcat or the log file.
                    L.v(L.V.S, "Code received, length = " + mCode.length());
                }
                break;

            case CODE_BOOK_READ:
                CodeBookSerial = new ArrayList<>();

                if (data != null && data.length > 0) {

                    // Here header[12] holds the entry count, not a result byte, and mResult keeps
                    // its default of 0.
                    int codeSize = header[12];

                    ByteBuffer buffer = ByteBuffer.allocate(4);
                    buffer.order(ByteOrder.LITTLE_ENDIAN);

                    // Entries are 16 bytes apart, and the first four bytes of each are read. The
                    // loop stops at the count or at the end of the data. With a count of 3 and 40
                    // data bytes, it reads offsets 0, 16 and 32, since 32 + 4 is not more than 40.
                    // The byte order set on the buffer does not reorder bytes copied with
                    // put(byte[]).
                    for (int i = 0; i < codeSize && (i << 4) + 4 <= data.length; i++) {
                        buffer.put(data, i << 4, 4);
                        String codeSerial = DoorLockApi.byteToHexString(buffer.array());

                        // Slots whose id bytes are all zero are left out of the list.
                        if (!codeSerial.equalsIgnoreCase("00000000")) {
                            CodeBookSerial.add(codeSerial);
                        }

                        ((Buffer) buffer).clear();
                    }
                }
                break;

            case LOG_READ:
                // For this type the result sits at header[20], because bytes 12 to 17 hold three
                // little-endian 16-bit values: total, start and end.
                mResult = header[20] & 0xFF;

                if (mResult == RESULT_SUCCESS) {
                    DoorLockLogs = new ArrayList<>();

                    if (data != null && data.length > 0) {
                        int total = ByteBuffer.wrap(header, 12, 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get() & 0XFFFF;
                        int start = ByteBuffer.wrap(header, 14, 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get() & 0XFFFF;
                        int end = ByteBuffer.wrap(header, 16, 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get() & 0XFFFF;

                        // Each record is 48 bytes: a 16-bit little-endian id, a byte at +2, a
                        // clock value in seconds at +4, and 40 bytes of text at +8. Only whole
                        // records within the data are read, up to total.
                        for (int i = 0; i < total && (i + 1) * 48 <= data.length; i++) {
                            int offset = i * 48;

                            int id = ByteBuffer.wrap(data, offset, 2)
                                    .order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;

                            // An id below start is passed with 0xFFFF added, so after the counter
                            // wraps, later ids stay above earlier ones. With start 65530 and id 3,
                            // the first value is 65538.
                            DoorLockLogs.add(new DoorLockLog(
                                    id < start ? id + 0xFFFF : id,
                                    id,
                                    data[offset + 2],
                                    new Date(ByteBuffer.wrap(data, offset + 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L),
                                    new String(data, offset + 8, 40)));
                        }

                        L.d(L.V.S, "Log Size = " + total + ", Start = " + start + ", End = " + end);
                    }
                }

                break;

            case GENERAL_ERROR:
                // An error reply carries its result one byte later, at header[13].
                mResult = header[13] & 0xFF;
                break;

            case SETUP_SUPPORT_TX_READ:
            case SETUP_SUPPORT_TX_WRITE:
                mResult = header[12] & 0xFF;

                mTxSupport = header[13];
                mTxAdvertise = header[14] & 0xFF;
                mTxConnected = header[15] & 0xFF;
                break;

            default:
                // Types with no case of their own, such as MOBILE_CARD, get only the result byte.
                mResult = header[12] & 0xFF;
                break;
        }
    }

    public int getType() {
        return mType;
    }

    /**
     * True only for SETUP. SETUP_READ and SETUP_WRITE replies do not count.
     */
    public boolean isSetup() {
        return mType == SETUP;
    }

    /**
     * A guest reply counts as authorization as well.
     */
    public boolean isAuthorization() {
        return mType == ActionResult.AUTH || mType == ActionResult.GUEST;
    }

    public boolean isGuestKey() {
        return mType == GUEST;
    }

    public int getResult() {
        return mResult;
    }

    public int getStatus() {
        return mStatus;
    }

    public int getDoorControl() {
        return mDoorControl;
    }

    public int getDoorLockType() {
        return mDoorLockType;
    }

    public int getBattery() {
        return mBattery;
    }

    public int getPeriodLength() {
        return mPeriodLength;
    }

    public long getPeriodStartTime() {
        return mPeriodStartTime;
    }

    public String getVersion() {
        return mVersion;
    }

    public String getSerial() {
        return mSerial;
    }

    public String getCodeSerial() {
        return mCodeSerial;
    }

    public ArrayList<String> getCodeBookSerial() {
        return CodeBookSerial;
    }

    public String getCode() {
        return mCode;
    }

    public ArrayList<DoorLockLog> getDoorLockLogs() {
        return DoorLockLogs;
    }

    /**
     * mDoorControl is set only for AUTH, SETUP and GUEST, so for every other type it stays 0 and
     * this returns false. It is true when the result is success and the door control byte equals
     * 0x4F or 0x43.
     */
    public boolean isOpened() {
        if (mResult == RESULT_SUCCESS && (mDoorControl == RESULT_DOOR_OPEN || mDoorControl == RESULT_DOOR_CLOSE))
            return true;
        else
            return false;
    }

    public boolean isError() {
        // Both 0x53 and 0x73 count as success. Any other value, including the default 0 for a type
        // that never read a result, counts as an error.
        return mResult != ActionResult.RESULT_SUCCESS && mResult != RESULT_SUCCESS_NO_DOOR_CONTROL;
    }

    public boolean isNotSupport() {
        return mResult == ActionResult.RESULT_NOT_SUPPORT
                || mResult == ActionResult.RESULT_NOT_SUPPORT_AUTO_CLOSE
                || mResult == ActionResult.RESULT_NOT_SUPPORT_DOOR_LOCK_LOG;
    }

    public Date getRtcDate() {
        return mRtcDate;
    }

    public String getRtcStatus() {
        return mRtcStatus;
    }

    public DoorLockSetup getDoorLockSetup() {
        return mDoorLockSetup;
    }

    public int getDoorLockCardLength() {
        return mDoorLockCardLength;
    }

    public SparseBooleanArray getDoorLockCard() {
        return mDoorLockCard;
    }

    public int getTxAdvertise() {
        return mTxAdvertise;
    }

    public int getTxConnected() {
        return mTxConnected;
    }

    public String getCard() {
        // Only CARD_DOOR_TYPE sets the hotel id, so other types return null. For example, door
        // type 3 with hotel id 0x1A2B formats as "03_00001a2b".
        if (mHotelId == 0 || mHotelId == -1) return null;

        return String.format("%02d_%08x", mDoorType, mHotelId);
    }
}
