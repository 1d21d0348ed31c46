package app.ble

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode

class SessionErrorEvent : BaseEvent {

  constructor(stateValue: Int, error: InternalErrorCode, rssi: Int)
    : super(Event.Type.SESSION_ERROR, firstKey to stateValue, codeKey to error.name, secondKey to rssi)

  constructor(stateValue: Int, rssi: Int) : super(
    Event.Type.SESSION_ERROR,
    firstKey to stateValue,
    codeKey to 0,
    secondKey to rssi,
  )

  companion object {
    private var firstKey: String = ""
    private var codeKey: String = ""
    private var secondKey: String = ""

    init {
      firstKey = StringDecoder.decodeB(firstKey, '\u00c3', '\u00a0', '\u0000')
      codeKey = StringDecoder.decodeB(codeKey, '\u00c0', '[', '\u0003')
      secondKey = StringDecoder.decodeA(secondKey, '\u00a9', '\u0005')
      firstKey = StringDecoder.decodeB("", '\u00e9', '\u008c', '\u0002')
      codeKey = StringDecoder.decodeB("", 't', '\u00a2', '\u0001')
      secondKey = StringDecoder.decodeB("", 'a', '\u00b8', '\u0002')
    }
  }
}
