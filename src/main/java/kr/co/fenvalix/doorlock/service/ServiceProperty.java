/*
 * Holds the settings the scanning service reads, as one lazily created shared instance. Callers
 * configure it through get() and the instance setters. Service code reads values through static
 * accessors that also go through get(), so reading before any setter runs yields the constructor
 * defaults. reset() drops the instance, and the next get() builds a fresh one with defaults and
 * empty key and id collections.
 */
package kr.co.fenvalix.doorlock.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import kr.co.fenvalix.dfu.DfuApi;
import kr.co.fenvalix.doorlock.L;
import kr.co.fenvalix.doorlock.entity.MobileKey;

public final class ServiceProperty {
	/**
	 * Period returned whenever getPeriod is asked for the unlocked case; it is also the starting
	 * Period.
	 */
	private static final int FAST_PERIOD = 100;
	private static final int DURATION_DEFAULT = 60000;
	/**
	 * Duration set by setEventActionMode when event action mode is on; 60000 is used when it is
	 * off and by default.
	 */
	private static final int DURATION_EVENT_ACTION = 10000;
	private static ServiceProperty sServiceProperty;
	private boolean ForegroundMode;
	private boolean ServiceTestMode;
	private boolean SetupMode;
	private boolean MasterMode;
	private boolean ScreenOnMode;
	private boolean EventActionMode;
	private boolean GuestKeyMode;
	private long Period;
	private long Duration;
	private int Rssi;
	private int SoundResource;
	private boolean Vibrate;
	private String CardExtra;
	private DfuApi DfuApi;
	private ArrayList<MobileKey> MobileKeys;
	private HashSet<String> ScanOnlyDoorLock;
	private Date ExpireDate;

	/**
	 * Creates the instance on the first call and returns that same one until reset().
	 */
	public static ServiceProperty get() {
		if (sServiceProperty == null) {
			sServiceProperty = new ServiceProperty();
		}
		return sServiceProperty;
	}

	public static void reset() {
		sServiceProperty = null;
	}

	//region static
	public static boolean isMaster() {
		return get().MasterMode;
	}
	static boolean isScreenOnMode() {
		return get().ScreenOnMode;
	}

	static boolean isEventActionMode() {
		return get().EventActionMode;
	}

	public static boolean isForegroundMode() {
		return get().ForegroundMode;
	}

	/**
	 * An unlocked request always gets 100, whatever setPeriod stored; otherwise the configured
	 * Period is returned.
	 */
	static long getPeriod(boolean unlocked) {
		return unlocked ? FAST_PERIOD : get().Period;
	}

	static long getDuration() {
		return get().Duration;
	}

	static int getRssi() {
		return get().Rssi;
	}

	public static boolean isServiceTest() {
		return get().ServiceTestMode;
	}

	public static boolean isSetup() {
		return get().SetupMode;
	}

	public static boolean isGuestKey() {
		return get().GuestKeyMode;
	}

	/**
	 * True only when neither setup mode nor master mode is set.
	 */
	public static boolean needMobileKey() {
		return !get().SetupMode && !get().MasterMode;
	}

	public static boolean hasMobileKey() {
		return get().MobileKeys.size() > 0;
	}

	/**
	 * With no expiry date the result is never expired; a set date counts as expired from its exact
	 * millisecond onward.
	 */
	public static boolean isExpire() {
		Date expire = get().ExpireDate;
		long nowMillis = System.currentTimeMillis();
		return expire != null && nowMillis >= expire.getTime();
	}

	static int getSoundResource() {
		return get().SoundResource;
	}

	static boolean isVibrate() {
		return get().Vibrate;
	}

	static String getCardExtra() {
		return get().CardExtra;
	}

	static DfuApi getDfuApi() {
		return get().DfuApi;
	}

	/**
	 * Returns the field's own list, so changes made through it show up in hasMobileKey and in
	 * later reads.
	 */
	static ArrayList<MobileKey> getMobileKeys() {
		return get().MobileKeys;
	}

	static HashSet<String> getScanOnlyDoorLock() {
		return get().ScanOnlyDoorLock;
	}
	//endregion

	//region 생성자
	private ServiceProperty() {
		Period = FAST_PERIOD;
		Duration = DURATION_DEFAULT;
		// Default threshold of -90, returned by getRssi until setRssi is called.
		Rssi = -90;
		SoundResource = 0;
		Vibrate = false;
		SetupMode = false;
		MasterMode = false;
		ScreenOnMode = false;
		EventActionMode = false;
		ForegroundMode = false;
		ServiceTestMode = false;
		GuestKeyMode = false;
		MobileKeys = new ArrayList<>();
		ScanOnlyDoorLock = new HashSet<>();
	}
	//endregion

	//region Property
	public final void setPeriod(long period) {
		Period = period;
	}
	public final void setDuration(long duration) {
		Duration = duration;
	}
	public final void setRssi(int rssi) {
		Rssi = rssi;
	}
	public final void setSoundResource(int soundResource) {
		SoundResource = soundResource;
	}
	public final void setVibrate(boolean vibrate) {
		Vibrate = vibrate;
	}
	public final void setSetupMode(boolean setupmode) {
		SetupMode = setupmode;
	}
	public final void setMasterMode(boolean masterMode) {
		MasterMode = masterMode;
	}
	public final void setScreenOnMode(boolean screenOnMode) {
		ScreenOnMode = screenOnMode;
	}
	/**
	 * Also overwrites Duration with 10000 or 60000, so a setDuration call made before this one is
	 * lost; setDuration has to come afterwards to keep a custom value.
	 */
	public final void setEventActionMode(boolean eventActionMode) {
		this.EventActionMode = eventActionMode;
		Duration = this.EventActionMode ? DURATION_EVENT_ACTION : DURATION_DEFAULT;
	}
	public final void setForegroundMode(boolean foregroundMode) {
		ForegroundMode = foregroundMode;
	}
	public final void setServiceTestMode(boolean serviceTestMode) {
		ServiceTestMode = serviceTestMode;
	}
	public final void setGuestKeyMode(boolean guestKeyMode) {
		GuestKeyMode = guestKeyMode;
	}
	public final void setExpireDate(Date expire) {
		L.d(L.V.S, "ServiceProperty.setExpireDate() - " + expire);
		ExpireDate = expire;
	}
	public final void setCardExtra(String cardExtra) {
		CardExtra = cardExtra;
	}
	public final void clearMobileKey() {
		MobileKeys.clear();
	}
	/**
	 * Ignores null and returns false. Any non-null key is appended, so duplicates are kept.
	 */
	public final boolean addMobileKey(MobileKey mobileKey) {
		boolean result = false;
		if (mobileKey != null) {
			result = MobileKeys.add(mobileKey);
		}
		return result;
	}
	/**
	 * Adding the same id twice leaves the set unchanged.
	 */
	public final void addScanOnlyDoorLock(String id) {
		ScanOnlyDoorLock.add(id);
	}
	public final void setDfuApi(DfuApi dfuApi) {
		DfuApi = dfuApi;
	}
	//endregion
}
