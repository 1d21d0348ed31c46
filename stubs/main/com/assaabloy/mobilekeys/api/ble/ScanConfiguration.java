// Stand-in for the mobile-keys SDK's scan configuration (proprietary, not served): the parts the app reads.
package com.assaabloy.mobilekeys.api.ble;

import app.ble.ReaderConnectionParams;
import com.assaabloy.mobilekeys.api.ble.util.UuidPair;

import java.util.Map;

public class ScanConfiguration {
    private final Map<Integer, UuidPair> lockServiceCodeUuids;
    private final ReaderConnectionParams readerConnectionParams;
    private final RootOpeningTrigger rootOpeningTrigger;
    private final ReaderScanningParams readerScanningParams;

    public ScanConfiguration(Map<Integer, UuidPair> lockServiceCodeUuids, ReaderConnectionParams readerConnectionParams,
                             RootOpeningTrigger rootOpeningTrigger, ReaderScanningParams readerScanningParams) {
        this.lockServiceCodeUuids = lockServiceCodeUuids;
        this.readerConnectionParams = readerConnectionParams;
        this.rootOpeningTrigger = rootOpeningTrigger;
        this.readerScanningParams = readerScanningParams;
    }

    public Map<Integer, UuidPair> lockServiceCodeUuids() {
        return lockServiceCodeUuids;
    }

    public ReaderConnectionParams getReaderConnectionParams() {
        return readerConnectionParams;
    }

    public RootOpeningTrigger getRootOpeningTrigger() {
        return rootOpeningTrigger;
    }

    public ReaderScanningParams getReaderScanningParams() {
        return readerScanningParams;
    }

    /** Starts opening when its condition is met on the given scanner. */
    public interface RootOpeningTrigger {
        void create(BleScanner scanner);
    }

    public interface SignalFilterCreator {
    }

    public static class ReaderScanningParams {
        private final SignalFilterCreator signalFilterCreator;

        public ReaderScanningParams(SignalFilterCreator signalFilterCreator) {
            this.signalFilterCreator = signalFilterCreator;
        }

        public SignalFilterCreator getSignalFilterCreator() {
            return signalFilterCreator;
        }
    }
}
