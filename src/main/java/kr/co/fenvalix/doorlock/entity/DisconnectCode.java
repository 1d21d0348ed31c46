/*
 * Numeric reasons for ending a lock connection, grouped by thousands.
 */
package kr.co.fenvalix.doorlock.entity;

public class DisconnectCode {

	public final static int ERROR = 1002;
	public final static int NOT_FOUND = 1003;
	public final static int TIMEOUT = 1004;
	public final static int BLUETOOTH_ERROR = 2001;
	public final static int BLUETOOTH_DISABLED = 2002;
	public final static int GATT_ERROR = 2003;
	public final static int GATT_SERVER_ERROR = 2004;
	public final static int REMOTE_DEVICE = 3001;
	public final static int DISCONNECTED = 4001;
	/**
	 * Only these four values get their own mapping in ControlResultCode.getCode.
	 */
	public final static int DISCOVER_ERROR = 5001;
	public final static int SERVICES_IS_NULL = 5002;
	public final static int NOTIFICATION_ERROR = 6002;
	public final static int RECEIVE_ERROR = 6003;

}
