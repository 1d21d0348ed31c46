package app.ble

/** A key set up for the authenticated key exchange; no member is called. */
interface AkeKey
