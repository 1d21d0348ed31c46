/*
 * Holds a lock's configurable settings: auto-lock time, an extended auto-lock time and four on/off
 * options. It is Parcelable so it can be passed between Android components. The default
 * constructor and the copy constructor give two ways to start an editable instance besides
 * unparceling.
 */
package kr.co.fenvalix.doorlock.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class DoorLockSetup implements Parcelable {

	private int AutoLockTime;
	private int AutoLockTimeEx;
	private boolean AutoLock;
	private boolean Sound;
	private boolean Protect;
	private boolean UserCode;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(AutoLockTime);
		out.writeInt(AutoLockTimeEx);
		out.writeInt(AutoLock ? 1 : 0);
		out.writeInt(Sound ? 1 : 0);
		out.writeInt(Protect ? 1 : 0);
		out.writeInt(UserCode ? 1 : 0);
	}

	public static final Parcelable.Creator<DoorLockSetup> CREATOR = new Parcelable.Creator<DoorLockSetup>() {
		public DoorLockSetup createFromParcel(Parcel in) {
			return new DoorLockSetup(in);
		}

		public DoorLockSetup[] newArray(int size) {
			return new DoorLockSetup[size];
		}
	};

	private DoorLockSetup(Parcel in) {
		AutoLockTime = in.readInt();
		AutoLockTimeEx = in.readInt();
		// Only an exact 1 reads back as true.
		AutoLock = in.readInt() == 1;
		Sound = in.readInt() == 1;
		Protect = in.readInt() == 1;
		UserCode = in.readInt() == 1;
	}

	/**
	 * Defaults are an auto-lock time of 10 and an extended time of 0, with all four options false.
	 */
	public DoorLockSetup() {
		AutoLockTime = 10;
		AutoLockTimeEx = 0;
	}

	/**
	 * Field-by-field copy, so edits to the new instance leave the source unchanged; a null source
	 * throws.
	 */
	public DoorLockSetup(DoorLockSetup setup) {
		AutoLockTime = setup.AutoLockTime;
		AutoLockTimeEx = setup.AutoLockTimeEx;
		AutoLock = setup.AutoLock;
		Sound = setup.Sound;
		Protect = setup.Protect;
		UserCode = setup.UserCode;
	}

	public int getAutoLockTime() {
		return AutoLockTime;
	}

	public void setAutoLockTime(int autoLockTime) {
		AutoLockTime = autoLockTime;
	}

	public int getAutoLockTimeEx() {
		return AutoLockTimeEx;
	}

	public void setAutoLockTimeEx(int autoLockTimeEx) {
		AutoLockTimeEx = autoLockTimeEx;
	}

	public boolean isAutoLock() {
		return AutoLock;
	}

	public void setAutoLock(boolean autoLock) {
		AutoLock = autoLock;
	}

	public boolean isSound() {
		return Sound;
	}

	public void setSound(boolean sound) {
		Sound = sound;
	}

	public boolean isProtect() {
		return Protect;
	}

	public void setProtect(boolean protect) {
		Protect = protect;
	}

	public boolean isUserCode() {
		return UserCode;
	}

	public void setUserCode(boolean userCode) {
		UserCode = userCode;
	}

}
