/*
 * Turns each scan hit from a subclass's platform callback into a result for the service. Unnamed
 * devices are dropped. For results that report a door, the raw advertisement is walked record by
 * record up to the first record of length 26. If that record starts with four fixed prefix bytes,
 * the next 16 bytes become a hex payload and the four bytes after them become two counters. The
 * result then goes to service.onFind.
 */
package kr.co.fenvalix.doorlock.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import kr.co.fenvalix.doorlock.entity.BleScanResult;

abstract class BaseScanner {
	private CookieService service;
	protected BluetoothAdapter adapter;

	BaseScanner(CookieService service, BluetoothAdapter adapter) {
		this.service = service;
		this.adapter = adapter;
	}

	protected final void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanData) {
		if (TextUtils.isEmpty(device.getName())) {
			return;
		}

		BleScanResult result = new BleScanResult(device, rssi);

		if (result.isDoor()) {
			// Each record is a length byte followed by that many bytes. Adding the length plus the
			// loop's own increment lands on the next length byte; for example, length 2 at index 0
			// moves on to index 3.
			for (int i = 0; i < scanData.length; i++) {
				int length = scanData[i] & 0xff;
				if (length == 0) {
					// Zero length is used to fill buffer space and ignore it.
					break;
				} else {
					int advDataIdx = i + 1;
					if (advDataIdx >= scanData.length) {
						// No more elements available to read.
						break;
					}
					if ((scanData[advDataIdx] & 0xff) == 0x16) {
						// Service data is skipped like any other record.
						i += length;
						continue;
					}
					// Only the first record of length 26 is examined: the loop breaks after it
					// whether or not the prefix matched. onFind still runs when no payload was
					// set.
					if (length == 0x1A) {
						int offset = i + 2;
						if ((scanData[offset++] & 0xff) == 0x4C &&
								(scanData[offset++] & 0xff) == 0x00 &&
								(scanData[offset++] & 0xff) == 0x02 &&
								(scanData[offset++] & 0xff) == 0x15
								) {
							StringBuilder sb = new StringBuilder();
							for (int j = offset; j < offset + 16; j++) {
								sb.append(String.format("%02x", scanData[j] & 0xff));
							}
							result.setPayload(sb.toString());
							offset += 16;
							// Counters are big-endian, so bytes 0x01, 0x02 give 258.
							int countA = ((scanData[offset] & 0xff) << 8) + (scanData[offset + 1] & 0xff);
							int countB = ((scanData[offset + 2] & 0xff) << 8) + (scanData[offset + 3] & 0xff);
							result.setCounters(countA, countB);
						}
						break;
					} else {
						i += length;
					}
				}
			}
			service.onFind(result);
		} else { // 도어락 필터가 모두 실패할때 대기
			try {
				Thread.sleep(0);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	abstract void startScan();
	abstract void stopScan();
}
