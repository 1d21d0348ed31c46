package app.ble

import com.assaabloy.mobilekeys.api.MobileKeysCallback

/** Carries a scan's results to the app's callback; no member is called. */
class ResultHandler(private val callback: MobileKeysCallback)
