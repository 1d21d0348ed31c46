package app.ble

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode

class CryptoErrorEvent : BaseEvent {
  constructor(rssi: Int, error: InternalErrorCode) : super(
    Event.Type.CRYPTO_ERROR,
    firstKey to rssi,
    codeKey to error.name,
  )

  constructor(rssi: Int) : super(
    Event.Type.CRYPTO_ERROR,
    firstKey to rssi,
    codeKey to 0,
  )

  companion object {
    private var firstKey: String = ""
    private var codeKey: String = ""

    init {
      firstKey = StringDecoder.decodeA(firstKey, '+', '\u0003')
      codeKey = StringDecoder.decodeB(codeKey, 'P', '\u00e1', '\u0003')
      firstKey = StringDecoder.decodeA("", 't', '\u0005')
      codeKey = StringDecoder.decodeA("", '\u0012', '\u0002')
    }
  }
}
