package app.ble

/** The kind of reader a scan or a GATT server serves; no member is called. */
interface ScanTarget
