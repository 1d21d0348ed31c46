/*
 * Declares callbacks carrying raw byte arrays, an offset and integer progress values; it defines
 * no state or default behavior.
 */
package kr.co.fenvalix.api;

public interface DoorLockApiCallback {
	void onResult(byte[] frame, byte[] data);
	void writeData(byte[] data, long offset);
	void onProgress(int type, int progress, int curr);
	void onLogStatus(byte[] data);
}
