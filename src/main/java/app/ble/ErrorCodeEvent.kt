/*
 * Builds an ERROR_CODE event with an rssi entry and a code entry. The code holds the
 * InternalErrorCode's name when one is given, and the integer 0 otherwise.
 */
package app.ble

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode

class ErrorCodeEvent : BaseEvent {
  constructor(rssi: Int, error: InternalErrorCode) : super(
    Event.Type.ERROR_CODE,
    rssiKey to rssi,
    codeKey to error.name,
  )

  constructor(rssi: Int) : super(
    Event.Type.ERROR_CODE,
    rssiKey to rssi,
    codeKey to 0,
  )

  companion object {
    private var rssiKey: String = ""
    private var codeKey: String = ""

    // Runs when the class is initialized, before either constructor reads the keys. The last two
    // assignments decide the values the constructors use.
    init {
      rssiKey = StringDecoder.decodeB(rssiKey, '|', '\u00e2', '\u0002')
      codeKey = StringDecoder.decodeA(codeKey, '\u00d2', '\u0001')
      rssiKey = StringDecoder.decodeB("", '\u00f3', '\u0085', '\u0001')
      codeKey = StringDecoder.decodeA("", '\u00b3', '\u0001')
    }
  }
}
