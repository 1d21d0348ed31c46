/*
 * Holds static helpers that convert between bytes and two-character uppercase hex. It also
 * declares native entry points backed by a library that initialize loads. setupcardwrite is the
 * one Java wrapper: it turns a sparse map of 1-based positions into a packed bit mask. It then
 * passes that mask to its private native counterpart.
 */
package kr.co.fenvalix.api;

import android.util.SparseBooleanArray;

public class DoorLockApi {
	private static final char[]	HexCharArray = "0123456789ABCDEF".toCharArray();

	public static void initialize()
	{
		// Must run before any native method below is called; until then each one fails with
		// UnsatisfiedLinkError.
		System.loadLibrary("DoorLock");
	}

	public static String byteToHexString(byte data)
	{
		// Masking drops sign extension, so -1 gives 255 and prints as "FF".
		int	i = data & 0xFF;

		char[] hexChars = new char[2];
		hexChars[0] = HexCharArray[i >>> 4];
		hexChars[1] = HexCharArray[i & 0x0F];
		return new String(hexChars);
	}

	public static String byteToHexString(byte[] data)
	{
		if (data == null) {
			return null;
		}
		else {
			// Two characters per byte. An empty array gives an empty string and null gives null.
			char[] hexChars = new char[data.length << 1];

			for (int j = 0; j < data.length; j++) {
				int i = data[j] & 0xFF;
				hexChars[j << 1] = HexCharArray[i >>> 4];
				hexChars[(j << 1) + 1] = HexCharArray[i & 0x0F];
			}

			return new String(hexChars);
		}
	}

	public static byte[] hexStringToByteArray(String s) {
		if (s == null || s.length() == 0) {
			return null;
		}
		else {
			// Odd lengths drop the last character, so "0A1" gives {0x0A}. Hex letters parse in
			// either case, and other characters throw NumberFormatException.
			int len = s.length() / 2;
			byte[] data = new byte[len];

			for (int i = 0; i < len; i++)
				data[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);

			return data;
		}
	}

	/**
	 * These bind by name to the loaded native library, which carries their behavior.
	 */
	static native int[] d(String bytes);
	static native int verify(String publicKey, String bytes);
	static native String card(byte[] data);
	static native String encrypt(String p1, String p2);
	static native String decrypt(String encrypt);
	static native String e(String deviceId, String doorOwner, String name, int[] key, short authType, long acctime, long sptime);
	static native void test1(Object handler, int p1, byte[] p2);
	static native void test2(String xml);
	static native void test();
	static native String guestkeyex(String deviceId, String masterkey, String doorOwner, long size, long eptime, int sptime);
	static native String extra(String key, byte[] data, boolean guest);
	public static native String timeotpkey(String key, boolean guest);
	public static native String tempkey(String key);
	public static native String device();
	public static native String guestkey(String masterkey, String keyid, byte id, long sptime, long eptime);
	public static native void guestkeydisable(Object handler, String masterkey);
	public static native String periodkey(String id, int count, long sptime, long eptime);

	public static native void programcode(Object handler, String pinCode);
	public static native void receive(Object handler, byte[] data);

	public static native void doing(Object handler);
	public static native void timeout(Object handler);
	public static native void done();
	public static native void disconnect(Object handler);
	public static native void use(Object handler, int role, String serial, String code, short sequence, String cardExtra);
	public static native void useguest(Object handler, String serial, String code);

	public static native void mobilecard(Object handler);
	public static native void cardread(Object handler);
	public static native void cardupdate(Object handler);
	public static native void carddelete(Object handler);
	public static native void counter(Object handler);
	public static native void doorlocklog(Object handler, boolean setup);
	public static native void loglist(Object handler, boolean setup);
	public static native void dfu(Object handler);


	public static native void setuptxwrite(Object handler, int doublelock, int paircard);
	public static native void setuptxread(Object handler);
	public static native void setupread(Object handler);
	public static native void setupcardread(Object handler);
	public static native void setupdoorlock(Object handler, int autolock, boolean detect, boolean secureboot, boolean time, boolean power);
	public static native void setupdoorlockex(Object handler, int autolock, boolean detect, boolean secureboot, boolean time, boolean power, int language);
	public static native void periodread(Object handler);
	public static native void periodwrite(Object handler, int weekday, long sptime);

	public static native void usercodelist(Object handler);
	public static native void usercode(Object handler, boolean del, String pinCode);

	public static native void codebookinstall(Object handler, String keyid, String keycode);
	public static native void codebooklist(Object handler);
	public static native void codebookdelete(Object handler, byte[] keyid);

	private static native void setupcardwrite(Object handler, int size, byte[] mask);

	/**
	 * Only the keys of mask are read, and each key k sets bit k-1, so an entry whose value is
	 * false still sets its bit. Example: size 10 with keys 1 and 10 sets bits 0 and 9, giving
	 * bytes {0x01, 0x02}. Any key above 16 would throw there.
	 */
	public static void setupcardwrite(Object handler, int size, SparseBooleanArray mask) {
		BitSetUtil bitSetUtil = new BitSetUtil(size);

		for (int i = 0; i < mask.size(); i++)
			bitSetUtil.set(mask.keyAt(i) - 1);

		setupcardwrite(handler, size, bitSetUtil.getValue());
	}
}
