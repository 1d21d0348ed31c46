/*
 * Builds a SESSION_ERROR event with state, code and rssi entries, added in that order. The code is
 * the InternalErrorCode's name when one is given, and the integer 0 otherwise.
 */
package app.ble

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode

class SessionErrorEvent : BaseEvent {

  /**
   * The argument order differs from the entry order: the state value comes first and the rssi
   * last.
   */
  constructor(stateValue: Int, error: InternalErrorCode, rssi: Int)
    : super(Event.Type.SESSION_ERROR, stateKey to stateValue, codeKey to error.name, rssiKey to rssi)

  constructor(stateValue: Int, rssi: Int) : super(
    Event.Type.SESSION_ERROR,
    stateKey to stateValue,
    codeKey to 0,
    rssiKey to rssi,
  )

  companion object {
    private var stateKey: String = ""
    private var codeKey: String = ""
    private var rssiKey: String = ""

    // Runs at class initialization, before any constructor reads the keys. Each key is assigned
    // twice, and the last three assignments give the values used.
    init {
      stateKey = StringDecoder.decodeB(stateKey, '\u00c3', '\u00a0', '\u0000')
      codeKey = StringDecoder.decodeB(codeKey, '\u00c0', '[', '\u0003')
      rssiKey = StringDecoder.decodeA(rssiKey, '\u00a9', '\u0005')
      stateKey = StringDecoder.decodeB("", '\u00e9', '\u008c', '\u0002')
      codeKey = StringDecoder.decodeB("", 't', '\u00a2', '\u0001')
      rssiKey = StringDecoder.decodeB("", 'a', '\u00b8', '\u0002')
    }
  }
}
