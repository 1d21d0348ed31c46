/*
 * Builds a CRYPTO_ERROR event with an rssi entry and a code entry. The code is the
 * InternalErrorCode's name when one is given, and the integer 0 otherwise.
 */
package app.ble

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode

class CryptoErrorEvent : BaseEvent {
  constructor(rssi: Int, error: InternalErrorCode) : super(
    Event.Type.CRYPTO_ERROR,
    rssiKey to rssi,
    codeKey to error.name,
  )

  constructor(rssi: Int) : super(
    Event.Type.CRYPTO_ERROR,
    rssiKey to rssi,
    codeKey to 0,
  )

  companion object {
    private var rssiKey: String = ""
    private var codeKey: String = ""

    // Runs when the class is initialized, before either constructor reads the keys. The last two
    // assignments set the values the constructors use.
    init {
      rssiKey = StringDecoder.decodeA(rssiKey, '+', '\u0003')
      codeKey = StringDecoder.decodeB(codeKey, 'P', '\u00e1', '\u0003')
      rssiKey = StringDecoder.decodeA("", 't', '\u0005')
      codeKey = StringDecoder.decodeA("", '\u0012', '\u0002')
    }
  }
}
