/*
 * Shared constants that the sending and receiving sides of messages must agree on: service command
 * suffixes, extra keys, status codes and action names. The action names are built from
 * ACTION_PREFIX when the class loads. The other values are plain literals.
 */
package kr.co.fenvalix.doorlock;

public class DoorLockAction {
    /**
     * Every action string is built from this package name, so moving the class renames all
     * actions. For example, ACTION_DFU becomes kr.co.fenvalix.doorlock.ACTION_DFU here, and senders
     * and receivers must use the same constant.
     */
    private static final String ACTION_PREFIX = DoorLockAction.class.getPackage().getName();

    /**
     * Unlike the ACTION_ names, these suffixes carry no package prefix, so their values are
     * exactly as written.
     */
    public static final String SERVICE_START = "_Start";
    public static final String SERVICE_RESTART = "_Restart";
    public static final String SERVICE_STOP = "_Stop";
    public static final String CHANNEL_SERVICE = "Service";

    /**
     * Extra keys are matched as exact strings, so a reader must use the same constant the writer
     * used; a near-identical literal will not match.
     */
    public static final String EXTRA_PACKAGE = "Extra_Package";
    public static final String EXTRA_SERVICE = "Extra_Service";
    public static final String EXTRA_ADDRESS = "Extra_Address";
    public static final String EXTRA_PROGRESS = "Extra_Progress";
    public static final String EXTRA_DATA = "Extra_Data";
    public static final String EXTRA_RESULT = "Extra_Result";
    public static final String EXTRA_STATUS = "Extra_Status";
    public static final String EXTRA_ID = "Extra_Id";
    public static final String EXTRA_AUTO_CLOSE = "Extra_Auto_Close";
    public static final String EXTRA_FRONT = "Extra_Front";
    public static final String EXTRA_REAR = "Extra_Rear";
    public static final String EXTRA_TOTAL = "Extra_Total";
    public static final String EXTRA_RSSI = "Extra_Rssi";
    public static final String EXTRA_DFU_PROGRESS = "Extra_Dfu_Progress";
    public static final String EXTRA_DFU_STATUS = "Extra_Dfu_Status";
    public static final String EXTRA_DFU_MESSAGE = "Extra_Dfu_Message";

    /**
     * The first four values are distinct single bits, but 0x11 and 0x12 share their low bits with
     * STATUS_CONNECT and STATUS_DISCONNECT. Compare statuses with ==, because a mask test such as
     * (status & STATUS_CONNECT) != 0 is also true for 0x11.
     */
    public static final int STATUS_CONNECT = 0x01;
    public static final int STATUS_DISCONNECT = 0x02;
    public static final int STATUS_DOOR_REQUEST = 0x04;
    public static final int STATUS_DOOR_RESULT = 0x08;
    public static final int STATUS_CODE_BOOK_REQUEST = 0x11;
    public static final int STATUS_CODE_BOOK_RESULT = 0x12;

    /**
     * ACTION_PREFIX comes from a method call, so these strings are not compile-time constants.
     * They cannot be used as switch case labels and are read from this class at run time instead
     * of being inlined into callers.
     */
    public static final String ACTION_NOTIFICATION = ACTION_PREFIX + ".ACTION_NOTIFICATION";
    public static final String ACTION_SERVICE = ACTION_PREFIX + ".ACTION_SERVICE";

    public static final String ACTION_SEARCH = ACTION_PREFIX + ".ACTION_SEARCH";
    public static final String ACTION_CONTROL = ACTION_PREFIX + ".ACTION_CONTROL";

    public static final String ACTION_REQUEST_CODE = ACTION_PREFIX + ".ACTION_REQUEST_CODE";
    public static final String ACTION_RESULT = ACTION_PREFIX + ".ACTION_RESULT";
    public static final String ACTION_STATUS = ACTION_PREFIX + ".ACTION_STATUS";
    public static final String ACTION_READ = ACTION_PREFIX + ".ACTION_READ";
    public static final String ACTION_WRITE = ACTION_PREFIX + ".ACTION_WRITE";
    public static final String ACTION_LOG = ACTION_PREFIX + ".ACTION_LOG";
    public static final String ACTION_PROGRESS = ACTION_PREFIX + ".ACTION_PROGRESS";
    public static final String ACTION_SCAN = ACTION_PREFIX + ".ACTION_SCAN";
    public static final String ACTION_MASTER = ACTION_PREFIX + ".ACTION_MASTER";
    public static final String ACTION_DFU = ACTION_PREFIX + ".ACTION_DFU";
}
