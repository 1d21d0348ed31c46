/*
 * Describes one mobile key for a lock: access code, sequence, guest flag, an optional
 * check-in/check-out window, optional weekday and hour limits, signal strength bounds and an
 * optional extended auto-lock time. Instances come only from the nested Builder, which writes
 * fields on the key it holds directly. The time checks read the current clock on every call, so
 * their answers change over time.
 */
package kr.co.fenvalix.doorlock.entity;

import java.util.Calendar;
import java.util.Date;
import java.util.Set;

public class MobileKey {

	private String mDoorLock;
	private String mAddress;
	private String mCode;
	private short mSequence;
	private boolean mGuestKey;
	private Date mCheckInTime;
	private Date mCheckOutTime;
	private boolean mValidWeekDayHours;
	private Set<Integer> mWeekDays;
	private int mStartHour;
	private int mEndHour;
	private int mAutoLockTimeEx;
	private int mRssiMax;
	private int mRssiMin;

	/**
	 * Defaults apply until the Builder overrides them: a strength window of -90 to -70 and -1,
	 * meaning no extended auto-lock time to set.
	 */
	private MobileKey(String doorLock) {
		mDoorLock = doorLock;
		mRssiMax = -70;
		mRssiMin = -90;
		mAutoLockTimeEx = -1;
	}

	public String getDoorLock() {
		return mDoorLock;
	}

	public String getAddress() {
		return mAddress;
	}

	public int getRssiMax() {
		return mRssiMax;
	}

	public int getRssiMin() {
		return mRssiMin;
	}

	public boolean isMatchDoorLock(String serial) {
		return mDoorLock.equalsIgnoreCase(serial);
	}

	public String getCode() {
		return mCode;
	}

	public short getSequence() {
		return mSequence;
	}

	public boolean isGuestKey() {
		return mGuestKey;
	}

	/**
	 * Any value of 0 or more counts as pending; clearAutoLockTimeEx sets it back to -1 so it is
	 * not applied again.
	 */
	public boolean needSetAutoLockTimeEx() {
		return mAutoLockTimeEx >= 0;
	}

	public int getAutoLockTimeEx() {
		return mAutoLockTimeEx;
	}

	public void clearAutoLockTimeEx() {
		mAutoLockTimeEx = -1;
	}

	/**
	 * Without a stored check-in, this returns a time 10 seconds in the past, so "now" falls after
	 * it.
	 */
	public Date getCheckInTime() {
		return mCheckInTime == null ? new Date(System.currentTimeMillis() - 10000) : mCheckInTime;
	}

	public Date getCheckOutTime() {
		// Without a stored check-out, this returns a time 10 seconds ahead, so "now" falls before
		// it.
		return mCheckOutTime == null ? new Date(System.currentTimeMillis() + 10000) : mCheckOutTime;
	}

	/**
	 * Only a key with both times set can expire; a key with one or neither is never treated as
	 * expired.
	 */
	public boolean isExpired() {
		if(mCheckInTime != null && mCheckOutTime != null) {
			long t = System.currentTimeMillis();
			return t < mCheckInTime.getTime() || t > mCheckOutTime.getTime() ? true : false;
		}
		return false;
	}

	/**
	 * The hour window is half-open, [start, end); a start of 9 and an end of 18 accept 9:00-17:59.
	 * Week days use Calendar numbering, with 1 for Sunday and 7 for Saturday.
	 */
	public boolean isValidWeekDaysHours() {
		if(mValidWeekDayHours) {
			Calendar c = Calendar.getInstance();
			int weekDay = c.get(Calendar.DAY_OF_WEEK);
			int hour = c.get(Calendar.HOUR_OF_DAY);
			return mWeekDays.contains(weekDay) && mStartHour <= hour && mEndHour > hour;
		}
		return true;
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append("MobileKey {");
		s.append(" DoorLock = " + mDoorLock);
		// Only the first eight characters of the code are printed.
		s.append(", Code = " + (mCode == null ? "" : mCode.substring(0, 8)));
		s.append(", Guest = " + mGuestKey);
		s.append(", RssiMax = " + mRssiMax);
		s.append(", RssiMin= " + mRssiMin);
		s.append(", AutoLockTimeEx = " + mAutoLockTimeEx);
		s.append("}");
		return s.toString();
	}

	/**
	 * Each setter writes into the one key it holds, and build returns that same object, so later
	 * setter calls change a key already returned.
	 */
	public static class Builder {

		private final String DEFAULT = "00000000";

		private final MobileKey mKey;

		/**
		 * A null lock serial is replaced by the builder's default.
		 */
		public Builder(String doorLock) {
			mKey = new MobileKey(doorLock == null ? DEFAULT : doorLock);
		}

		public Builder setAddress(String address) {
			mKey.mAddress = address;
			return this;
		}

		public Builder setGuestKey(boolean guestKey) {
			mKey.mGuestKey = guestKey;
			return this;
		}

		public Builder setCode(String code) {
			mKey.mCode = code;
			return this;
		}

		/**
		 * Uses Short.parseShort, so text that is not a number in short range throws
		 * NumberFormatException.
		 */
		public Builder setSequence(String sequence) {
			mKey.mSequence = Short.parseShort(sequence);
			return this;
		}

		public Builder setSequence(short sequence) {
			mKey.mSequence = sequence;
			return this;
		}

		public Builder setCheckInOut(Date checkIn, Date checkOut) {
			mKey.mCheckInTime = checkIn;
			mKey.mCheckOutTime = checkOut;
			return this;
		}

		public Builder setWeekDayHours(Set<Integer> weekDays, int startHour, int endHour) {
			mKey.mValidWeekDayHours = true;
			mKey.mWeekDays = weekDays;
			mKey.mStartHour = startHour;
			// An end hour of 0 is stored as 24, so a window like 20-0 runs until midnight.
			mKey.mEndHour = endHour == 0 ? 24 : endHour;
			return this;
		}

		/**
		 * max is rounded up and min down, widening the window, e.g. -70.4 gives -70 and -89.6
		 * gives -90.
		 */
		public Builder setRssi(double max, double mid, double min) {
			mKey.mRssiMax = (int)Math.ceil(max);
			mKey.mRssiMin = (int)Math.floor(min);
			return this;
		}

		public Builder setAutoLockTimeEx(int time) {
			mKey.mAutoLockTimeEx = time;
			return this;
		}

		public MobileKey build() {
			return mKey;
		}

	}

}
