/*
 * Carries the outcome of a door lock operation or a log event across Android process boundaries as
 * a Parcelable. Operation results are built from an ActionResult, whose status is translated
 * through ControlResultCode. Log events are built from a type, plus optional text, scan result or
 * serial, and stamped with the current time. setRssiAndDuration later fills signal strength,
 * address and elapsed time from a BleScanResult. getLogType derives a category from Result,
 * separate from the LogType passed to the log constructors.
 */
package kr.co.fenvalix.doorlock.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.Date;

public class ControlResult implements Parcelable {

	private boolean Setup;
	private boolean GuestKey;
	private long Duration;
	private int Result;
	private int Type;
	private String Serial;
	private String Address;
	private int Rssi;
	private String Version;
	private int ScanCount;
	private int Battery;
	private Date EventTime;
	private String RtcStatus;
	private Date RtcTime;
	private int LogType;
	private String LogData1;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(Setup ? 1 : 0);
		out.writeInt(GuestKey ? 1 : 0);
		out.writeInt(Result);
		out.writeInt(Type);
		out.writeInt(Battery);
		out.writeInt(ScanCount);
		out.writeInt(Rssi);
		out.writeString(Serial);
		out.writeString(Address);
		out.writeString(Version);
		out.writeLong(Duration);
		out.writeLong(EventTime.getTime());
		out.writeString(RtcStatus);
		// A null RtcTime is written as 0 and is read back as a Date at epoch 0, not as null.
		out.writeLong(RtcTime == null ? 0 : RtcTime.getTime());
		out.writeInt(LogType);
		out.writeString(LogData1);
	}

	public static final Parcelable.Creator<ControlResult> CREATOR = new Parcelable.Creator<ControlResult>() {
		public ControlResult createFromParcel(Parcel in) {
			return new ControlResult(in);
		}

		public ControlResult[] newArray(int size) {
			return new ControlResult[size];
		}
	};

	private ControlResult(Parcel in) {
		Setup = in.readInt() == 1;
		GuestKey = in.readInt() == 1;
		Result = in.readInt();
		Type = in.readInt();
		Battery = in.readInt();
		ScanCount = in.readInt();
		Rssi = in.readInt();
		Serial = in.readString();
		Address = in.readString();
		Version = in.readString();
		Duration = in.readLong();
		EventTime = new Date(in.readLong());
		RtcStatus = in.readString();
		RtcTime = new Date(in.readLong());
		LogType = in.readInt();
		LogData1 = in.readString();
	}

	/**
	 * A null result leaves every field at its default, and EventTime stays null.
	 */
	public ControlResult(boolean setup, ActionResult result) {
		Setup = setup;
		if(result != null) {
			Result = ControlResultCode.getCode(result.getResult(), result.getDoorControl());
			GuestKey = result.isGuestKey();
			Serial = result.getSerial();
			Type = result.getDoorLockType();
			Version = result.getVersion();
			Battery = result.getBattery();
			RtcStatus = result.getRtcStatus();
			RtcTime = result.getRtcDate();
		}
	}

	/**
	 * Chains with a null ActionResult, then supplies the result code and serial directly.
	 */
	public ControlResult(boolean setup, int result, String serial) {
		this(setup, null);
		Result = result;
		Serial = serial;
	}

	public ControlResult(int type) {
		LogType = type;
		EventTime = Calendar.getInstance().getTime();
	}

	public ControlResult(int type, String data) {
		this(type);
		LogData1 = data;
	}

	/**
	 * Unlike the other log constructors, this one puts the device address into LogData1.
	 */
	public ControlResult(int type, BleScanResult result) {
		this(type);
		if(result != null) {
			Rssi = result.getRssi();
			Serial = result.getShortName();
			LogData1 = result.getAddress();
		}
	}

	public ControlResult(int type, String data, BleScanResult result) {
		this(type, data);
		if(result != null) {
			Rssi = result.getRssi();
			Serial = result.getShortName();
		}
	}

	public ControlResult(int type, String data, String serial) {
		this(type, data);
		Serial = serial;
	}

	public ControlResult(int type, int rssi, String data, String serial) {
		this(type, data, serial);
		Rssi = rssi;
	}

	public boolean isSetup() {
		return Setup;
	}

	public boolean isGuestKey() {
		return GuestKey;
	}

	public long getDuration() {
		return Duration;
	}

	public int getResult() {
		return Result;
	}

	/**
	 * Maps Result to a category: control success gives 5, connect errors give 2, the discovery,
	 * notification and receive errors give 3, and any other code, including 0, gives 4.
	 */
	public int getLogType() {
		switch(Result) {
		case ControlResultCode.BLE_CONTROL_SUCCESS:
			return 5;
		case ControlResultCode.BLE_CONNECT_ERROR:
			return 2;
		case ControlResultCode.BLE_DISCOVER_ERROR:
		case ControlResultCode.BLE_NOTIFICATION_ERROR:
		case ControlResultCode.BLE_RECEIVE_ERROR:
			return 3;
		default:
			return 4;
		}
	}

	public int getType() {
		return Type;
	}

	public int getScanCount() {
		return ScanCount;
	}

	public void setScanCount(int count) {
		ScanCount = count;
	}

	public int getRssi() {
		return Rssi;
	}

	/**
	 * With a scan result, Duration is the time since the device was last stamped, e.g. stamped
	 * 1500 ms ago gives 1500, and EventTime is that stamp. With null, both strength and duration
	 * reset to 0 and EventTime becomes now.
	 */
	public void setRssiAndDuration(BleScanResult result) {

		if(result == null) {
			Rssi = 0;
			Duration = 0;
			EventTime = Calendar.getInstance().getTime();
		} else {
			Address = result.getAddress();
			Rssi = result.getRssi();
			Duration = System.currentTimeMillis() - result.getLastSeenTime();
			EventTime = new Date(result.getLastSeenTime());
		}

	}

	public int getBattery() {
		return Battery;
	}

	public String getSerial() {
		return Serial;
	}

	public String getAddress() {
		return Address;
	}

	public String getVersion() {
		return Version;
	}

	public Date getEventTime() {
		return EventTime;
	}

	public String getRtcStatus() {
		return RtcStatus;
	}

	public Date getRtcTime() {
		return RtcTime;
	}

	/**
	 * Returns LogType, the value passed to the log-type constructors, not the category that
	 * getLogType derives.
	 */
	public int getRealTime() {
		return LogType;
	}

	public String getLogData1() {
		return LogData1;
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append("ControlResult {");
		s.append("Setup = ").append(Setup);
		s.append(", ControlResult = ").append(Result);
		s.append(", Duration = ").append(Duration);
		s.append(", Serial = ").append(Serial);
		s.append(", ScanCount = ").append(ScanCount);
		s.append(", Rssi = ").append(Rssi);
		s.append(", RtcTime = ").append(RtcTime == null ? "" : RtcTime.toString());
		s.append(" }");
		return s.toString();
	}
}
