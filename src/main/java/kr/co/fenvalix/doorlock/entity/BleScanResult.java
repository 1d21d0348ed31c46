/*
 * Holds one Bluetooth LE advertisement seen during a scan, built from the platform device plus its
 * signal strength, and classifies it as a door lock by the advertised name prefix. The strength
 * kept is the output of a per-instance SignalFilter rather than the raw reading. Callers attach a
 * lowercased payload and two counters after construction. isSpecialModel and checkDoorType read
 * those values, and checkDoorType also stamps lastSeenTime.
 */
package kr.co.fenvalix.doorlock.entity;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import kr.co.fenvalix.doorlock.service.SignalFilter;

public final class BleScanResult implements Comparable {

	private String name;
	private int doorType;
	private String address;
	private int rssi;
	private String payload;
	private int counterA;
	private int counterB;
	private long lastSeenTime;
	private int state;
	private SignalFilter filter;

	/**
	 * Orders by stored rssi descending, so a sorted list puts the strongest signal first, e.g. -60
	 * before -80; equal strengths compare as 0.
	 */
	@Override
	public final int compareTo(Object another) {
		BleScanResult a = (BleScanResult)another;
		if(rssi > a.rssi) {
			return -1;
		} else if(rssi == a.rssi) {
			return 0;
		} else {
			return 1;
		}
	}

	private BleScanResult(String name, String address, int rssi) {
		this.name = name;
		this.address = address.toUpperCase();
		this.doorType = 0;
		// doorType stays 0 (not a door) for a null or empty name or one with neither prefix;
		// isDoor depends on this.
		if(!TextUtils.isEmpty(name)) {
			if(name.startsWith("CHDL")) {
				this.doorType = 1;
			} else if(name.startsWith("CHDS")) {
				this.doorType = 2;
			}
		}
		this.rssi = rssi;
		this.counterA = -1;
		this.counterB = -1;
		this.state = 1;
		this.filter = new SignalFilter();
		// keep the filtered signal strength instead of the raw one
		this.rssi = (int)filter.filter(rssi);
	}

	public BleScanResult(BluetoothDevice device, int rssi) {
		this(device.getName(), device.getAddress(), rssi);
	}

	public final String getName() {
		return name;
	}

	/**
	 * Keeps only the last eight characters of a longer name, e.g. "CHDL12345678AB" gives
	 * "345678AB"; names of eight or fewer characters, and null, come back unchanged.
	 */
	public final String getShortName() {
		if(name != null && name.length() > 8) {
			int end = name.length();
			return name.substring(end - 8, end);
		}
		return name;
	}

	public final String getAddress() {
		return address;
	}

	public final int getRssi() {
		return rssi;
	}

	/**
	 * A threshold of 0 turns the check off; otherwise a stored -80 against -70 returns true.
	 */
	public final boolean isRssiBelow(int rssi) {
		return this.rssi < rssi && rssi != 0;
	}

	public final void setPayload(String payload) {
		this.payload = payload.toLowerCase();
	}

	public final void setCounters(int counterA, int counterB) {
		this.counterA = counterA;
		this.counterB = counterB;
	}

	public final long getLastSeenTime() {
		return lastSeenTime;
	}

	public final boolean isDoor() {
		return doorType != 0;
	}

	/**
	 * True only when the payload begins with "a5" and at least one counter is positive; counters
	 * left at their initial -1 never qualify.
	 */
	public final boolean isSpecialModel() {
		if(payload != null && payload.startsWith("a5")) {
			if(counterA > 0 || counterB > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Special models return false without touching lastSeenTime. For others, the time is stamped
	 * first; self asks for state 2, otherwise state 1 is wanted, and the constructor sets 1.
	 */
	public final boolean checkDoorType(boolean self) {
		if(!isSpecialModel()) {
			if(self) {
				lastSeenTime = System.currentTimeMillis();
				return state == 2;
			} else {
				lastSeenTime = System.currentTimeMillis();
				if(state == 1) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public final String toString() {
		return "Ble {" +
				"N=" + name +
				", A=" + address +
				", R=" + rssi +
				", B=" + isSpecialModel() +
				", U=" + payload +
				" }";
	}

}
