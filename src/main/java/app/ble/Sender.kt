package app.ble

/** Given to AnalyticsTracker; no member is called. */
interface Sender
