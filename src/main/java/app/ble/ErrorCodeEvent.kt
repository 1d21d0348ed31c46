package app.ble

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode

class ErrorCodeEvent : BaseEvent {
  constructor(rssi: Int, error: InternalErrorCode) : super(
    Event.Type.ERROR_CODE,
    codeKey to rssi,
    messageKey to error.name,
  )

  constructor(rssi: Int) : super(
    Event.Type.ERROR_CODE,
    codeKey to rssi,
    messageKey to 0,
  )

  companion object {
    private var codeKey: String = ""
    private var messageKey: String = ""

    init {
      codeKey = StringDecoder.decodeB(codeKey, '|', '\u00e2', '\u0002')
      messageKey = StringDecoder.decodeA(messageKey, '\u00d2', '\u0001')
      codeKey = StringDecoder.decodeB("", '\u00f3', '\u0085', '\u0001')
      messageKey = StringDecoder.decodeA("", '\u00b3', '\u0001')
    }
  }
}
