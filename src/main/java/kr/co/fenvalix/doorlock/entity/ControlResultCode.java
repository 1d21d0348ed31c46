/*
 * Defines the result codes reported to callers and translates the two lower-level status sources
 * into them. Lock results from ActionResult map to codes in the 300s. Disconnect reasons from
 * DisconnectCode map to the 350 range. ControlResult.getLogType groups codes back into log
 * categories.
 */
package kr.co.fenvalix.doorlock.entity;

import kr.co.fenvalix.doorlock.L;

public class ControlResultCode {

	public final static int ERROR = 0xFFFF;

	public final static int BLE_NOT_FOUND = 0;
	/**
	 * These two codes are in hex (256 and 257), apart from the decimal 300-series below.
	 */
	public final static int BLE_DOOR_LOCK_INSTALL = 0x100;
	public final static int BLE_DOOR_LOCK_DELETE = 0x101;

	public final static int BLE_CONTROL_SUCCESS = 300;
	public final static int BLE_CONTROL_DOOR = 302;
	public final static int BLE_AUTH_SUCCESS = 306;
	public final static int BLE_AUTH_EMERGENCY = 307;
	public final static int BLE_AUTH_BLOCKING = 308;
	public final static int BLE_AUTH_OPENING = 309;
	public final static int BLE_CONTROL_FAILURE = 310;
	public final static int BLE_CONTROL_MISMATCH = 311;
	public final static int BLE_CONTROL_TIME = 312;
	public final static int BLE_CONTROL_RESERVATION = 313;
	public final static int BLE_CONTROL_SEQUENCE = 314;
	public final static int BLE_GENERAL_ERROR = 315;
	public final static int BLE_CONTROL_TIME_OUT = 316;
	public final static int BLE_NOT_CLOSE = 320;

	public final static int BLE_CONNECT_ERROR = 350;
	public final static int BLE_DISCOVER_ERROR = 351;
	public final static int BLE_NOTIFICATION_ERROR = 352;
	public final static int BLE_RECEIVE_ERROR = 353;

	/**
	 * The only split is for RESULT_SUCCESS: it yields BLE_CONTROL_SUCCESS when doorControl equals
	 * RESULT_DOOR_OPEN and BLE_CONTROL_DOOR otherwise. Any status not listed falls to
	 * BLE_GENERAL_ERROR.
	 */
	public static int getCode(int result, int doorControl) {

		L.d(L.V.U, "getCode - result = " + result + ", doorControl = " + doorControl);

		switch(result) {
		case ActionResult.RESULT_EMERGENCY:
			return BLE_AUTH_EMERGENCY;
		case ActionResult.RESULT_BLOCKING:
			return BLE_AUTH_BLOCKING;
		case ActionResult.RESULT_FAILURE:
			return BLE_CONTROL_FAILURE;
		case ActionResult.RESULT_MISMATCH:
			return BLE_CONTROL_MISMATCH;
		case ActionResult.RESULT_TIME:
			return BLE_CONTROL_TIME;
		case ActionResult.RESULT_RESERVATION:
			return BLE_CONTROL_RESERVATION;
		case ActionResult.RESULT_OPENING:
			return BLE_AUTH_OPENING;
		case ActionResult.RESULT_SUCCESS_NO_DOOR_CONTROL:
			return BLE_AUTH_SUCCESS;
		case ActionResult.RESULT_SUCCESS:
			return doorControl == ActionResult.RESULT_DOOR_OPEN ? BLE_CONTROL_SUCCESS : BLE_CONTROL_DOOR;
		case ActionResult.RESULT_SEQUENCE:
			return BLE_CONTROL_SEQUENCE;
		default:
			return BLE_GENERAL_ERROR;
		}

	}

	/**
	 * DISCOVER_ERROR and SERVICES_IS_NULL both become BLE_DISCOVER_ERROR. Every other reason,
	 * including TIMEOUT and NOT_FOUND, is reported as BLE_CONNECT_ERROR.
	 */
	public static int getCode(int errorCode) {

		switch(errorCode) {
		case DisconnectCode.DISCOVER_ERROR: return BLE_DISCOVER_ERROR;
		case DisconnectCode.SERVICES_IS_NULL: return BLE_DISCOVER_ERROR;
		case DisconnectCode.NOTIFICATION_ERROR: return BLE_NOTIFICATION_ERROR;
		case DisconnectCode.RECEIVE_ERROR: return BLE_RECEIVE_ERROR;
		default: return BLE_CONNECT_ERROR;
		}

	}

}
